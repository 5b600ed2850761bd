/*
 * Unchecked error for version-control failures, used to wrap JGit exceptions and to report merge
 * conflicts or failed merges.
 */
package net.sf.braranex.maven.scm.exception;

public class ScmException extends RuntimeException
{
    public ScmException(String msg)
    {
        super(msg);
    }

    public ScmException(Exception e)
    {
        super(e);
    }

    public ScmException(String msg, Exception e)
    {
        super(msg, e);
    }

}
