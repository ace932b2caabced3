package com.drabenix.server.dsa.tlx.userdatanodes;

/**
 * Common base for subclasses who all do shared parsing, eg prefixed
 *
 * Treat as a __private__ class. Public declaration for reuse in other packaged
 * classes only.
 *
 */
public abstract class ParsingUserDataNode extends UserDataNode {

    /**
     * Here length is an end index, not a count. Scans m_sharedCharBuffer from offset up to length
     * - 1 and returns -1 if no whitespace is found.
     */
    protected int
    locationOfFirstWhitespace(int offset, int length) {
        int index = offset;
        for ( ; index < length; index++) {
            if (Character.isWhitespace(m_sharedCharBuffer[index])) {
                break;
            }
        }

        if (index >= length) return -1;
        return index;
    }


    /**
     * Here length is a count from offset, and the result is an absolute index. For offset 3 and
     * length 4, indices 3 to 6 are scanned.
     */
    protected int
    locationOfFirstNonWhitespace(int offset, int length) {
        int index = 0;
        int walk = offset;
        for ( ; index < length; index++, walk++) {
            if (!Character.isWhitespace(m_sharedCharBuffer[walk])) {
                break;
            }
        }

        if (index >= length) return -1;
        return walk;
    }
}
