package net.sf.braranex.maven.scm;

import net.sf.braranex.maven.scm.exception.ScmException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;

/**
 * Walks the same dependencies as the other goals but only logs each one. Projects are still built,
 * so an unsupported SCM still fails here.
 */
@Mojo(name = "dryrun", requiresProject = false )
public class DryRunMojo extends DependenciesProcessorMojo {

	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		try {
			processDependencies(this::log);
		} catch (ScmException e) {
			throw new MojoExecutionException(e.getMessage(), e);
		}
	}

	private void log(Project project) {
		getLog().info(String.format("(%s) no action", project.getMavenProject().getId()));
	}

}
