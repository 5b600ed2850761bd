/*
 * Checks that a project model has an scm entry with a non-blank developer connection, then returns
 * a GitProject when GitProject.supports accepts it. Missing entries raise IllegalStateException,
 * and unsupported SCMs raise IllegalArgumentException.
 */
package net.sf.braranex.maven.scm;

import java.io.File;

import net.sf.braranex.maven.scm.git.GitProject;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Scm;
import org.apache.maven.project.MavenProject;

public class Projects {

	public static Project getInstance(MavenProject project, File projectDirectory) {
		if(project.getScm() == null) {
			throw new IllegalStateException(String.format("(%s) No scm entry", project.getId()));
		}
		Scm scm = project.getScm();
		String scmUrl = scm.getDeveloperConnection();
		if(StringUtils.isBlank(scmUrl)) {
			throw new IllegalStateException(String.format("(%s) No scm url", project.getId()));
		}
		if(GitProject.supports(scm)) {
			return new GitProject(project, projectDirectory);
		}
		throw new IllegalArgumentException(String.format("(%s) scm not supported: %s", project.getId(), scmUrl));
	}

}
