package com.drabenix.server.nodedefinitions;

import com.drabenix.error.TLException;
import com.drabenix.error.server.CustomFunctionException;
import com.drabenix.error.server.InvalidFullPathNodeDefinitionException;
import com.drabenix.error.server.PrefixDoesNotResolveToAnyValidNamespaceException;
import com.drabenix.server.dataobjects.types.NodeTypeType;
import com.drabenix.util.CharString;
import com.drabenix.util.CharacterClasses;
import com.drabenix.util.UnsyncStringBuffer;
import com.drabenix.xml.parser.MappedNamespace;
import com.drabenix.xquery.QueryRuntime;

/**
 * This class is a utility for resolving the full path of a node definition
 * 
 */
public class NodeFullPathResolver {

  protected final String m_originalPath; // original full path
  private String m_resolvedPath; // resolved full path (the full path can have relative namespace prefixes such as 'myns:author' resolved to absolute namespace prefix such as '{http://ns.example/blah}author') 

  /**
   * Creates a new instance of NodeFullPathResolver
   *
   */
  public NodeFullPathResolver(QueryRuntime runtime, String originalPath) throws TLException {
    m_originalPath = originalPath;
    // The path is resolved once, here. A malformed path or an unknown prefix throws from the
    // constructor, so no instance holds an unresolved path.
    m_resolvedPath = normalizeFullPath(runtime, originalPath);
  }

  /**
   * This method takes in a full path string and resolves its namespace
   * prefixes into Clark form ('{uri}local')
   * 
   */
  public static String normalizeFullPath(QueryRuntime rt, String path) throws TLException {
    // verify input
    validateFullPath(path);

    // create string buffer to hold results
    UnsyncStringBuffer sb = null;
    int length = path.length();

    // all paths passed in, for now, should be absolute
    assert length > 0 && path.charAt(0) == '/';

    // begin bracketing quasi steps
    int copied = 0;
    // Index 0 is the leading '/', so the first step starts at 1.
    int start = 1;
    for (int i = start; i <= length; i++) {
      // The end of the string acts as a final '/', so the last step goes through the same checks.
      // For "/a:b" (length 4), step "a:b" is handled at i == 4.
      char c = i == length ? '/' : path.charAt(i);
      // skip over braced URIs instead of attempting to treat them
      // as steps. this is ok because if they are malformed, the
      // predicate parser will eventually throw an error, and if not,
      // we defer to the predicate parser to tell us this.
      if (c == '{') {
        // Moves i to the closing '}' so that slashes inside a braced URI are not taken as step
        // separators.
        while (++i < length) {
          if (path.charAt(i) == '}') {
            break;
          }
        }
        // double slash not allowed, length of step must be greater than 0
      } else if (c == '/') {
        boolean legal = true;
        // reaching this point means there was a step. the '/'
        // should follow the step.
        int slashIndex = i;
        // A zero-length step, as in "/a//b", is rejected.
        legal = (slashIndex - start) > 0;
        if (!legal) {
          throw new CustomFunctionException("no // abbreviated paths allowed"); //$NON-NLS-1$
        }
        boolean rel = false;
        // a step may start with '@' (attribute)
        if (path.charAt(start) == '@') {
          rel = true;
          // Only the name after '@' is checked. The '@' itself stays in the output because copying
          // starts at the previous copy point, not at start.
          start = start + 1;
          if (start == slashIndex) {
            throw new CustomFunctionException(
                path.substring(start - 1, slashIndex) + " is not a legal QName"); //$NON-NLS-1$
          }
        }
        // immediately following char may be '{'
        if (path.charAt(start) == '{') {
          int dex = start + 1;
          // process clarks quarks
          while (legal && dex < slashIndex) {
            char nxtchar = path.charAt(dex);
            if (nxtchar == '}') {
              // if dex is start + 1 then it is '{}'
              // or if dex == slashIndex is is '{'
              legal = (dex > (start + 1) && dex < slashIndex);
              break;
            }
            legal = CharacterClasses.isAnyURICharacter(nxtchar);
            dex++;
          }
          // now check the remaining chars for [NCName char]*
          if (legal) {
            // The first local-name character is tested as a name start and every later one as a
            // name character.
            short mask = CharacterClasses.NAME_START;
            // Steps past the '}'.
            dex++;
            while (legal && dex < slashIndex) {
              char next = path.charAt(dex);
              legal = CharacterClasses.isOfType(next, mask);
              mask = CharacterClasses.NAME_CHARACTER;
              dex++;
            }
          }
          if (!legal) {
            throw new CustomFunctionException(
                path.substring(start, slashIndex) + " is not a legal Clark-form QName"); //$NON-NLS-1$
          }
        } else {
          // optimized and perhaps too quick a version for validating QNames
          // validation occurs with no regex use
          int zit = -1;
          short mask = CharacterClasses.NAME_START;
          for (int j = start; j < slashIndex; j++) {
            char nxtchar = path.charAt(j);
            // Only the first ':' counts as the prefix separator, and only when at least one
            // character precedes it. A leading or second colon fails the mask test. The mask is
            // reset so the local part is tested like a new name.
            if (nxtchar == ':'
                && zit < 0 && j > start) {
              zit = j;
              mask = CharacterClasses.NAME_START;
            } else if (!(nxtchar == ':')
                && CharacterClasses.isOfType(nxtchar, mask)) {
              mask = CharacterClasses.NAME_CHARACTER;
            } else {
              legal = false;
              break;
            }
          }
          if (legal) {
            CharString prefix = null;
            if (zit >= 0) {
              prefix = new CharString(path, start, (zit - start));
            }
            // An unprefixed attribute name keeps no namespace, so no lookup is done.
            if (prefix == null && rel) {
              legal = true;
            } else {

              // An unprefixed element name is looked up with a null prefix, so a mapping for that
              // case rewrites it too.
              MappedNamespace uri = rt.getPrefixMapping().getMapping(prefix);

              // With no mapping, an unprefixed step is left as written. Only a named prefix with
              // no mapping is an error.
              if (uri == null) {
                if (prefix != null) {
                  throw new PrefixDoesNotResolveToAnyValidNamespaceException(prefix.toString());
                }
              } else {

                // The buffer is created only at the first rewritten step. A path with nothing to
                // rewrite is returned as the same String.
                if (sb == null) {
                  sb = new UnsyncStringBuffer();
                }

                // copy chars over
                sb.append(path, copied, start - copied);
                copied = slashIndex;
                // zit now marks the local part: the step start when there is no prefix, otherwise
                // one past the ':'. For example, "/p:x" becomes "/{uri}x".
                if (zit < 0) {
                  zit = start;
                } else {
                  zit++;
                }
                sb.append('{');
                sb.append(uri.getNamespaceURI());
                sb.append('}');
                sb.append(path, zit, slashIndex - zit);
              }
            }
          } else {
            throw new CustomFunctionException(
                path.substring(start, slashIndex) + " is not a legal QName"); //$NON-NLS-1$
          }
        }
        start = slashIndex + 1;
      }
    }
    if (sb != null) {
      // Appends whatever follows the last rewritten step.
      return sb.append(path, copied, path.length() - copied).toString();
    } else {
      return path;
    }
  }

  public NodeTypeType getXMLNodeType() {
    if (isAttributeNodeType()) {
      return NodeTypeType.ATTRIBUTE;
    }
    return NodeTypeType.ELEMENT;
  }

  public boolean isAttributeNodeType() {
    // Slashes inside a braced URI do not separate steps.
    int last = 0;
    for (int i = 0; i < m_resolvedPath.length(); i++) {
      char c = m_resolvedPath.charAt(i);
      if (c == '{') {
        i = m_resolvedPath.indexOf('}', i);
        if (i < 0) {
          break;
        }
      } else if (c == '/') {
        last = i;
      }
    }
    String localname =
        m_resolvedPath.substring(last
            + 1);
    // Only the last step decides the node type. An '@' anywhere in it makes the node an attribute.
    return localname != null && (localname.indexOf('@') >= 0);
  }

  public String getResolvedPath() {
    return m_resolvedPath;
  }

  /**
   * Rejects null, anything shorter than two characters, and a trailing '/'. A lone "/" fails on
   * both counts.
   */
  private static void validateFullPath(String fullpath) throws InvalidFullPathNodeDefinitionException {

    // all paths must at least have two characters
    if (fullpath == null || fullpath.length() < 2) {
      InvalidFullPathNodeDefinitionException e = new InvalidFullPathNodeDefinitionException();
      e.setArguments(fullpath);
      throw e;
    }

    // all paths must not end with a separator
    if (fullpath.charAt(fullpath.length() - 1) == '/') {
      InvalidFullPathNodeDefinitionException e = new InvalidFullPathNodeDefinitionException();
      e.setArguments(fullpath);
      throw e;
    }
  }
}
