/*
 * Unchecked error for failed releases, such as a failed deploy or an I/O or interrupt failure.
 */
package net.sf.braranex.maven.scm.exception;

public class ReleaseException extends RuntimeException
{
    public ReleaseException(String msg)
    {
        super(msg);
    }

    public ReleaseException(Exception e)
    {
        super(e);
    }

    public ReleaseException(String msg, Exception e)
    {
        super(msg, e);
    }

}
