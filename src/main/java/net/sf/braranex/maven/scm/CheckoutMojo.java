/*
 * Maven goal checkout, runnable without a project, passes each dependency project from
 * processDependencies to checkoutProject, which logs the project id and then calls that project's
 * own checkout in its mapped working directory.
 */
package net.sf.braranex.maven.scm;

import net.sf.braranex.maven.scm.exception.ScmException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;

@Mojo(name = "checkout", requiresProject = false )
public class CheckoutMojo extends DependenciesProcessorMojo {

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		try {
			processDependencies(this::checkoutProject);
		} catch (ScmException e) {
			throw new MojoExecutionException(e.getMessage(), e);
		}
	}

	private void checkoutProject(Project project) {
		getLog().info(String.format("(%s) checking out", project.getMavenProject().getId()));
		project.checkout();
	}

}
