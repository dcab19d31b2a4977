package com.normevio.build.util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;
import java.util.LinkedList;

/**
 * a stream wrapper that transforms the input stream by replacing some sequence of bytes
 * with another. Useful e.g. for wrapping the stderr of the subprocess to get rid of
 * "JAVA_TOOL_OPTIONS" messages.
 *
 */
public class ReplacingInputStream
    extends FilterInputStream
{
    protected LinkedList<Integer> _inputBuffer = new LinkedList<Integer>();
    protected LinkedList<Integer> _scrubbedQueue = new LinkedList<Integer>();
    final byte[] _search;
    final byte[] _replacement;
    protected boolean _shouldReplace = true;
    protected final boolean _once;

    /**
     * construct a new {@link ReplacingInputStream} that will infinitely replace all
     * occurrences of the search term (ignoring overlaps)
     *
     * @param in the input stream to be wrapped
     * @param search the search term
     * @param replacement the term to replace it by
     */
    public ReplacingInputStream(InputStream in, byte[] search, byte[] replacement)
    {
        this(in, search, replacement, false);
    }

    /**
     * construct a new {@link ReplacingInputStream} that will replace either the first or
     * all occurrences of the search term (ignoring overlaps)
     *
     * @param in the input stream to be wrapped
     * @param search the search term
     * @param replacement the term to replace it by
     * @param once the behavior, either replace the first occurrence only or all
     *            occurrences
     */
    protected ReplacingInputStream(InputStream in, byte[] search, byte[] replacement, boolean once)
    {
        super(in);
        _search = search;
        _replacement = replacement;
        this._shouldReplace = true;
        _once = once;
    }

    /**
     * Compares the head of the buffer with the search term byte by byte; a buffer shorter than the
     * term never matches, and an empty term always matches.
     */
    private boolean isMatchFound()
    {
        boolean matchFound = false;
        Iterator<Integer> inIter = _inputBuffer.iterator();

        for (int i = 0; i < _search.length; i++)
        {
            if (inIter.hasNext() && ((_search[i] & 0xFF) == inIter.next()))
            {
                matchFound = true;
            }
            else
            {
                matchFound = false;
                break;
            }
        }

        return matchFound;
    }

    /*
     * read ahead to fill up inputbuffer size buffer size is the same as the length of the
     * search term to replace
     */
    private void readAhead()
        throws IOException
    {
        int next;

        next = super.read();
        _inputBuffer.offer(next);

        // Fills the buffer up to the search length and stops early at end of stream, so -1 stays
        // queued and is returned in order.
        while (_inputBuffer.size() < _search.length)
        {
            next = super.read();
            _inputBuffer.offer(next);

            if (next == -1)
            {
                break;
            }
        }
    }

    @Override
    public int read()
        throws IOException
    {

        if (_scrubbedQueue.isEmpty())
        {
            readAhead();

            // After a match the buffered bytes of the term are discarded, so matches never
            // overlap.
            if (_shouldReplace && isMatchFound())
            {
                // remove scrubbed sequence from original input buffer
                for (int i = 0; i < _search.length; i++)
                {
                    _inputBuffer.remove();
                }

                // replace scrubbed sequence with desired replacement contents
                for (byte b : _replacement)
                {
                    _scrubbedQueue.offer(b & 0xFF);
                }

                // with an empty replacement, read past the removed sequence so that
                // there is something to return
                //
                if (_scrubbedQueue.isEmpty())
                {
                    // The next byte goes through the buffer again, so a term that follows
                    // immediately is also replaced, unless only the first is to be.
                    int next = _once ? super.read() : read();
                    _scrubbedQueue.offer(next);
                }
                if (_once)
                {
                    _shouldReplace = false;
                }
            }
            else
            {
                _scrubbedQueue.add(_inputBuffer.remove());
            }
        }

        return _scrubbedQueue.remove();
    }

    /**
     * reads the bytes one at a time through {@link #read()}. {@inheritDoc}
     */
    @Override
    public int read(byte[] b, int off, int len)
        throws IOException
    {
        if (b == null)
        {
            throw new NullPointerException();
        }
        else if ((off < 0) || (len < 0) || (len > (b.length - off)))
        {
            throw new IndexOutOfBoundsException();
        }
        else if (len == 0)
        {
            return 0;
        }

        int c = read();

        if (c == -1)
        {
            return -1;
        }

        b[off] = (byte) c;
        int i = 1;

        try
        {
            // Bytes are pulled one at a time; an IOException after the first byte ends the loop
            // and the count read so far is returned.
            for (; i < len; i++)
            {
                c = read();

                if (c == -1)
                {
                    break;
                }

                b[off + i] = (byte) c;
            }
        }
        catch (IOException ee)
        {
            // return what has been read so far
        }
        return i;
    }
}
