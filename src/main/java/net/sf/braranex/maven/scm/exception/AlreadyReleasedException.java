/*
 * Unchecked release error that GitProject raises when the release branch is gone but the release
 * tag already exists.
 */
package net.sf.braranex.maven.scm.exception;

public class AlreadyReleasedException extends ReleaseException
{

    public AlreadyReleasedException(String msg)
    {
        super(msg);
    }

    public AlreadyReleasedException(Exception e)
    {
        super(e);
    }

    public AlreadyReleasedException(String msg, Exception e)
    {
        super(msg, e);
    }

}
