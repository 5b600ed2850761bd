/*
 * Tag mode choices handed to Project.release; ReleaseMojo defaults to TAG.
 */
package net.sf.braranex.maven.scm;

public enum ReleaseTagMode {

	TAG,
	VERSION

}
