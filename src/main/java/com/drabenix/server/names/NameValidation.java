/*
 * Checks user-supplied names against rules that vary by kind, throwing a specific exception on the
 * first rule broken. validate runs its checks in a fixed order: null, empty or the literal
 * NULL_NAME, then leading space, trailing space and content; that order makes sure the name is
 * non-empty before its first and last characters are read. Content rules depend on kind:
 * document_name and document reject a few characters, while every other kind is matched against a
 * regex of inhibited characters that includes space. validateUserNameContent lets user names keep
 * inner spaces.
 */
package com.drabenix.server.names;

import com.drabenix.error.server.InhibitedCharacterFoundInDocumentNameException;
import com.drabenix.error.server.InvalidNameBeginWithSpaceCharacterException;
import com.drabenix.error.server.InvalidNameEndWithSpaceCharacterException;
import com.drabenix.error.server.InvalidNameGivenException;
import com.drabenix.error.server.InvalidNameNullGivenException;
import com.drabenix.error.server.NameCreationException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/*******************************************************************************
 * 
 * This class is responsible for all validations of names.
 * 
 */
public final class NameValidation {

    /**
     * Literal text that nullCheck treats the same as a null or empty name.
     */
    public static final String NULL_NAME = "<null>";
    
    /**
     * Kinds used to create some error msg
     */
    public static final String DATABASE_KIND = "database";
    public static final String COLLECTION_KIND = "collection";
    public static final String DATASOURCE_KIND = "datasource";
    public static final String USER_KIND = "user";
    public static final String GROUP_KIND = "group";
    public static final String ADAPTER_KIND = "adapter";
    public static final String PATHALIAS_KIND = "pathalias";
    public static final String DOCUMENT_KIND = "document";
    /**
     * Kind for the stricter document content rule in validateNameContent, whereas DOCUMENT_KIND
     * forbids only '/'.
     */
    public static final String DOCUMENT_NAME = "document_name";

    /**
     * Matches a whole string that contains at least one listed character; it differs from
     * INHIBITED_CHARS only by leaving out space, so inner spaces pass.
     */
    private static final String INHIBITED_CHARS_MIDDLE_WHITESPACE_ALLOWED = ".*[\\\\\\/\\:\\*\\\"\\'\\<\\>\\?\\|\\#\\&\\;]+.*";
    private static final String INHIBITED_CHARS = ".*[\\\\\\/\\:\\*\\\"\\'\\<\\>\\?\\|\\#\\ \\&\\;]+.*";

    /**
     * Human-readable list put into InvalidNameGivenException arguments.
     */
    private static final String NORMALIZED_INHIBITED_CHARS = "\\ / : * \" ' < > ? # & ;";

    /**
     * DOTALL lets '.' cross line breaks, so an inhibited character after a newline still makes the
     * whole name match.
     */
    private static final Pattern PATTERN_WHITESPACE_MIDDLE_ALLOWED = 
        Pattern.compile(INHIBITED_CHARS_MIDDLE_WHITESPACE_ALLOWED, Pattern.DOTALL);

    private static final Pattern PATTERN = Pattern.compile(INHIBITED_CHARS, Pattern.DOTALL);

    private static final NameValidation INSTANCE = new NameValidation();
    
    /**
     * Gets the shared instance.
     * 
     * @return NameValidation
     */
    public static NameValidation getInstance() {
        return INSTANCE;
    }
    
    /**
     * Name validator.
     * 
     * @param kind one name validation type from above
     * @param nameToBeChecked
     */
    public void validate(String kind, String nameToBeChecked) throws NameCreationException {
        nullCheck(kind, nameToBeChecked);
        spaceBeginCheck(kind, nameToBeChecked);
        spacesEndCheck(kind, nameToBeChecked);
        validateNameContent(kind, nameToBeChecked);
    }

    /**
     * Name validator.
     * 
     * @param kinds list containing type validation of the created elements
     * @param namesToBeChecked list containing values for the elements
     */
    public void validate(String[] kinds, String[] namesToBeChecked) throws NameCreationException {
        // A null or empty name array does nothing; otherwise kinds[i] pairs with
        // namesToBeChecked[i], so kinds must be at least as long.
        if (!(namesToBeChecked == null || namesToBeChecked.length <= 0)) {
            for (int counter = 0; counter < namesToBeChecked.length; counter++) {
                validate(kinds[counter], namesToBeChecked[counter]);
            }
        }
    }

    /**
     * Name validator to be used when a user object is created. For user names, spaces
     * are allowed inside the name; other kinds are checked by validateNameContent only.
     * 
     * @param kind one name validation type from above
     * @param nameToBeChecked
     */
    public void validateUserNameContent(String kind, String nameToBeChecked) throws InvalidNameGivenException, NameCreationException {
        // Only the user kind gets the null and space checks here; other kinds skip them and get
        // the content check alone.
        if(USER_KIND.equals(kind)) {
            nullCheck(kind, nameToBeChecked);
            spaceBeginCheck(kind, nameToBeChecked);
            spacesEndCheck(kind, nameToBeChecked);
            
            Matcher m = PATTERN_WHITESPACE_MIDDLE_ALLOWED.matcher(nameToBeChecked);
            if (m.matches()) {
                InvalidNameGivenException e = new InvalidNameGivenException();
                e.setArguments(kind, nameToBeChecked, NORMALIZED_INHIBITED_CHARS);
                throw e;
            }
        }
        else {
            validateNameContent(kind, nameToBeChecked);    
        }
    }
    
    /**
     * Rejects '/' and '*' in a non-null name, reporting the first one found; unlike the
     * document_name content rule it allows '#' and '?'.
     */
    public void validateDocumentName(String name) throws InhibitedCharacterFoundInDocumentNameException {
    	for(char c: name.toCharArray()){
    		switch (c)
    		{
    		case '/':
    		case '*':
    			InhibitedCharacterFoundInDocumentNameException e = new InhibitedCharacterFoundInDocumentNameException();
    			e.setArguments(name,c);
    			throw e;
    		default:
    			break;
    		}
    	}
    }
    
    /**
     * Name validator. This check is only for Name content and not for nullCheck, SpaceBegginCheck etc.
     * 
     * @param kind one name validation type from above
     * @param nameToBeChecked
     */
    public void validateNameContent(String kind, String nameToBeChecked) throws InvalidNameGivenException {
        if (DOCUMENT_NAME.equals(kind))
        {
        	// Rejects the first of '/', '#', '*' or '?' and reports just that character; for
        	// example "a?b#" fails on '?'. The name must be non-null here.
        	for(char c: nameToBeChecked.toCharArray()){
        		switch (c)
        		{
        		case '/':
        		case '#':
        		case '*':
        		case '?':
        			InvalidNameGivenException e = new InvalidNameGivenException();
        			e.setArguments(kind, nameToBeChecked, String.valueOf(c));
        			throw e;
        		}
        	}
        } 
        else if (DOCUMENT_KIND.equals(kind)) {
            // Null passes here; this is the only content branch that tolerates it.
            if(nameToBeChecked != null && nameToBeChecked.indexOf('/') >= 0) {
                InvalidNameGivenException e = new InvalidNameGivenException();
                e.setArguments(kind, nameToBeChecked, "/");
                
                throw e;
            }
        }
        else {
            // The regex needs the whole name to match, which happens whenever any inhibited
            // character appears: "my db" fails on the space, while "mydb" passes.
            Matcher m = PATTERN.matcher(nameToBeChecked);
            if (m.matches()) {
                InvalidNameGivenException e = new InvalidNameGivenException();
                e.setArguments(kind, nameToBeChecked, NORMALIZED_INHIBITED_CHARS);
                throw e;
            }
        }
    }

    private void nullCheck(String kind, String nameToBeChecked) throws InvalidNameNullGivenException {
        // Runs first in validate, so the later checks can read charAt(0) and the last character
        // without an index error.
        if (nameToBeChecked == null || nameToBeChecked.length() == 0 || NULL_NAME.equals(nameToBeChecked)) {
            InvalidNameNullGivenException e = new InvalidNameNullGivenException();
            e.setArguments(kind);
            throw e;
        }
    }

    private void spaceBeginCheck(String kind, String namesToBeChecked) throws InvalidNameBeginWithSpaceCharacterException {
        if (namesToBeChecked.charAt(0) == ' ') {
            InvalidNameBeginWithSpaceCharacterException e = new InvalidNameBeginWithSpaceCharacterException();
            e.setArguments(kind, namesToBeChecked);
            throw e;
        }
    }

    private void spacesEndCheck(String kind, String namesToBeChecked) throws InvalidNameEndWithSpaceCharacterException {
        // For a one-character name the first and last characters are the same, so " " already
        // fails spaceBeginCheck.
        if (namesToBeChecked.charAt(namesToBeChecked.length() - 1) == ' ') {
            InvalidNameEndWithSpaceCharacterException e = new InvalidNameEndWithSpaceCharacterException();
            e.setArguments(kind, namesToBeChecked);
            throw e;
        }
    }
}
