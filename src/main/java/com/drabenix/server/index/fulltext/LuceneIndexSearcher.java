/*
 * Runs a full-text query against the Lucene index under tigerlogic.home/database/collections/index
 * and hands back the matching documents one at a time. The constructor decodes the packed
 * expression into Lucene query syntax, appends an optional modification-date range and collects
 * all hits; next then reads each hit's stored fields into a caller-supplied array, skipping
 * documents whose title was already returned as a multi-segment file. GetMetaInfo is a separate
 * static lookup of the binary meta field of the document with a given title.
 */
package com.drabenix.server.index.fulltext;

import com.drabenix.server.common.TraceLogMessage;
import com.drabenix.util.Strings;
import com.drabenix.util.UnsyncStringBuffer;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.snowball.SnowballAnalyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryParser.ParseException;
import org.apache.lucene.queryParser.QueryParser;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Searcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.TopScoreDocCollector;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.Version;

/**
 * Class for querying the Lucene index 
 */
public class LuceneIndexSearcher
{
    /**
     * Shared analyzer for wildcard searches on the word field; content searches build a
     * SnowballAnalyzer for the requested language on each search.
     */
    private static final Analyzer STANDARD_ANALYZER = new StandardAnalyzer(Version.LUCENE_30);

    private Searcher m_searcher;
    private ScoreDoc m_docs[];
    private int m_numTotalHits = 0;
    private int m_currentPosition = 0;
    private String m_queryExpression;
    /**
     * Titles of documents flagged has_multiple that next has already returned; later hits with the
     * same title are skipped.
     */
    private Map m_multiSegmentFileList;
    private String m_language;
    private boolean m_isWildcards;

    public static byte[] GetMetaInfo(String title)
    {
	byte metaInfo[] = null;
	try
	{
	    String indexPath = System.getProperties().getProperty("tigerlogic.home") + File.separator + "database" + File.separator + "collections" +
		File.separator + "index";
	    Searcher searcher = new IndexSearcher(FSDirectory.open(new File(indexPath)));
	    try
	    {
	    // Exact, unanalysed match on the title field keeping only the best hit; the searcher is
	    // closed in the finally on every path.
	    TopDocs hits = searcher.search(new TermQuery(new Term("title", title)), 1);
	    if (hits == null)
	    {
		System.out.println ("Null found for \"" + title + "\"");
		return null;
	    }
	    ScoreDoc[] hitsDocs = hits.scoreDocs;
	    if(hitsDocs.length<=0)
	    {
		System.out.println("No document found for \""+title+"\"");
		return null;
	    }
	    int index = 0;
	    if(index<hitsDocs.length)
	    {
		Document hitDoc = searcher.doc(hitsDocs[index].doc);
		metaInfo= hitDoc.getBinaryValue("meta");
	    }
	    }
	    finally
	    {
		searcher.close();
	    }
	}
	catch(IOException ie)
	{
	    TraceLogMessage.error(ie);
	}
	return metaInfo;
    }

    public LuceneIndexSearcher(String expression, String lang, String advOptions, boolean isWildcards)
    {
	m_language = lang;
	m_isWildcards = isWildcards;
	try
	{
	    String indexPath = System.getProperties().getProperty("tigerlogic.home") + File.separator + "database" + File.separator + "collections" +
		File.separator + "index";
	    m_searcher = new IndexSearcher(FSDirectory.open(new File(indexPath)));
	    // Wildcard searches target the word field and others target content, e.g. a decoded path
	    // "cat" becomes "content:cat".
	    m_queryExpression = (isWildcards?  "word" : "content") + 
		":" + toLuceneFormat(expression);
	    if(advOptions!=null && advOptions.length()>0)
		m_queryExpression += parseAdvancedOptions(advOptions);
	    // A first search keeps the top 100 hits; when the reported total is larger, the search is
	    // repeated with the total as the limit so m_docs holds every hit.
	    int limited = 100;
	    doSearchResult(limited);
	    if(m_numTotalHits > limited)
		doSearchResult(m_numTotalHits);
	    m_multiSegmentFileList = new HashMap();
	}
	catch(IOException ie)
	{
	    TraceLogMessage.error(ie);
	}
    }

    public void close()
    {
	try
	{
	    if (m_searcher != null)
		m_searcher.close();
	}
	catch(IOException ie)
	{
	    TraceLogMessage.error(ie);
	}
    }

    public int totalHits()
    {
	return m_numTotalHits;
    }

    private int doSearchResult(int max)
    {
	try
	{
	    m_numTotalHits = 0;
	    // The field and analyzer must match the field named in m_queryExpression: standard
	    // analysis for word, language stemming for content.
	    QueryParser parser = new QueryParser(Version.LUCENE_30, m_isWildcards?"word":
		    "content", m_isWildcards? STANDARD_ANALYZER:new SnowballAnalyzer(Version.LUCENE_30,
					m_language));
	    Query query = parser.parse(m_queryExpression);
	    // The collector keeps at most max hits but getTotalHits counts every match, which lets the
	    // constructor size the second search.
	    TopScoreDocCollector collector = TopScoreDocCollector.create(max, false);
	    m_searcher.search(query, collector);
	    m_docs = collector.topDocs().scoreDocs;
	    m_numTotalHits = collector.getTotalHits();
	    if (m_numTotalHits <= 0)
	    {
		System.out.println("No matches were found for \"" + m_queryExpression + "\"");
	    }
	}
	catch(ParseException pe)
	{
	    TraceLogMessage.error(pe);
	}
	catch (IOException ie)
	{
	    TraceLogMessage.error(ie);
	}
	return m_numTotalHits;
    }

    public boolean next(String[] options)
    {
	boolean hasOne = false;
	try
	{
	    // Advances through hits until one with a new title is emitted; m_currentPosition moves on
	    // before the duplicate check, so skipped duplicates are consumed too.
	    while(m_docs.length > m_currentPosition && !hasOne)
	    {
		if (m_searcher != null)
		{
		    Document doc = m_searcher.doc(m_docs[m_currentPosition].doc);
		    if (doc != null)
		    {
			m_currentPosition++;
			String name = doc.get("title");
			if (m_multiSegmentFileList.containsKey(name))
			{
			    System.out.println(" " + m_currentPosition + ". " + name + "(dup)");
			    continue;
			}
			else
			    System.out.println(" " + m_currentPosition + ". " + name);
			hasOne = true;
			// A multi-segment document records its title so that later segments of the same file
			// are skipped.
			if (doc.get("has_multiple").equals("1"))
			{
			    m_multiSegmentFileList.put(name, null);
			}
			// options needs at least four slots; slots 1 to 3 are written only when the stored
			// field is non-empty, so otherwise they keep their earlier values.
			options[0] = name;
			String value = null;
			if(Strings.lengthOf(value= doc.get("doc_title"))>0)
			    options[1] = value;
			if(Strings.lengthOf(value= doc.get("mod_date"))>0)
			    options[2] = value;
			if(Strings.lengthOf(value= doc.get("mail_subject"))>0)
			    options[3] = value;
		    }
		}
	    }
	}
	catch(IOException ie)
	{
	    TraceLogMessage.error(ie);
	}
	return hasOne;
    }

    public boolean hasNext()
    {
	// After a successful search m_docs holds every hit, so this counts the entries left to walk,
	// duplicates included.
	return (m_numTotalHits > m_currentPosition);
    }

    private String toLuceneFormat(String expression)
    {
	String path = "";
	char [] ch = expression.toCharArray();
	int len = ch.length;
	String option = " ";

	// The expression must be non-empty since its first char is read. In the w form chars 1 and 2
	// are not read, char 3 is the first word's length and the word follows, e.g. 'w', two header
	// chars, length 3 and "cat" (7 chars in all) gives "cat".
	if (ch[0] == 'w') // words
	{
	    int num = 1;
	    int offset = 0;

	    if(len > 3)
	    {
		offset = 3;
		int DD = (int) ch[offset++];
		
		if (len > DD+offset)
		{
		    if (ch[len-2] == '&')
			option = " AND ";
		    num = ch[len-1];
		}

		if ((len >= offset+DD))
		{
		    path = path + expression.substring(offset, offset+DD);
		    offset += DD;
		}
	    }

	    int k;
	    // Each further word is preceded by three unread chars and a length char, and is appended
	    // after the chosen joiner.
	    for (k=0; k<num-1;k++)
	    {
		if (len > offset+3)
		{
		    int DD = (int) ch[offset+3];
		    if (len >= offset+DD+4)
		    {
			path = path + option + expression.substring(offset+4,offset+4+DD);
			offset += DD+4;
		    }
		}
	    }
	}
	else if(ch[0] == 'W')
	{
	    int num = 1;
	    int offset = 0;

	    // In the W form char 3 is the word count and each word from position 4 on is preceded by
	    // its length char, e.g. count 2, length 2 "to", length 2 "be" yields "to be", quoted as a
	    // phrase for non-wildcard searches.
	    if(len > 3)
	    {
		num = (int) ch[3];
		offset = 4;
	    }

	    for (int k=0; k<num; k++)
	    {
		if (len > offset)
		{
		    int DD = (int) ch[offset+0];
		    if ((len >= offset+DD+1))
		    {
			if(path.length()>0)
			    path += " " + expression.substring(offset+1, offset+1+DD);
			else
			    path = expression.substring(offset+1, offset+1+DD);
			offset += DD+1;
		    }
		}
	    }
	    if (!m_isWildcards)
		path = "\"" + path + "\"";
	}

	// Any other first char leaves the path empty; wildcard handling applies after either form is
	// decoded.
	if (m_isWildcards)
	{
	    // Convert regex-style ".*" into the Lucene "*" wildcard
	    path = path.replaceAll("\\.\\*", "\\*");
	    path = handleLeadingWildcards(path);
	}
	return path;
    }

    private boolean hasLeadingWildcards(String expression)
    {
	String splits[] = expression.split(" ");
	for (String split : splits)
	{
	    if (split.startsWith("*"))
		return true;
	}
	return false;
    }

    private String handleLeadingWildcards(String expression)
    {
	// Each term starting with '*' is replaced by the term without the star plus 36 copies prefixed
	// with a to z and 0 to 9, e.g. "*ing" becomes "ing a*ing b*ing ... 9*ing", so no term starts
	// with a wildcard, which QueryParser rejects by default; the result ends with a space.
	if (hasLeadingWildcards(expression))
	{
	    UnsyncStringBuffer sb = new UnsyncStringBuffer();
	    String splits[] = expression.split(" ");
	    for (String split : splits)
	    {
		if (split.startsWith("*"))
		{
		    // A lone "*" contributes only the 36 prefixed forms.
		    if(split.length()>1)
			sb.append(split.substring(1)).append(" ");
		    for (char i = 'a'; i <= 'z'; i++)
			sb.append(i).append(split).append(" ");
		    for (char i = '0'; i <= '9'; i++)
			sb.append(i).append(split).append(" ");
		}
		else
		    sb.append(split).append(" ");
	    }
	    return sb.toString();
	}
	return expression;
    }

    private String parseAdvancedOptions(String options)
    {
	String query = "";
	String start = "0";
	String end = "0";
	// Whitespace-separated name=value tokens; names match case-insensitively, and tokens without
	// '=' or with an empty name are ignored.
	StringTokenizer paramStrs = new StringTokenizer(options);
	while (paramStrs.hasMoreTokens())
	{
	    String param = paramStrs.nextToken();
	    if(param!=null)
	    {
		int index = param.indexOf("=");
		if(index>0)
		{
		    String name = param.substring(0, index);
		    String value = param.substring(index+1);
		    if(name.equalsIgnoreCase("start-date"))
			start = value;
		    if(name.equalsIgnoreCase("end-date"))
			end = value;
		}
	    }
	}
	// A range clause is added only when both start-date and end-date were given, e.g.
	// "start-date=a end-date=b" appends " AND mod_date:[a TO b]".
	if(start != "0" && end !="0")
	    query += " AND " + "mod_date" + ":[" + start + " TO " + end + "]";
	return query;
    }

    private long toUTC(String date)
    {
	// Parses MM/dd/yyyy in the JVM default time zone into epoch milliseconds, returning 0 when the
	// text does not match.
	DateFormat format = new SimpleDateFormat("MM/dd/yyyy");
	try
	{
	    return format.parse(date).getTime();
	}
	catch(java.text.ParseException e)
	{
	    return 0;
	}
    }
}
