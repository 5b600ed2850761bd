/*
 * Shared base for the plugin's goals. processDependencies resolves the projects returned for the
 * configured coordinate and works out SCM credentials once. It wraps each project in a Project
 * bound to its own working directory, then hands it to the goal's action. Resolution errors and
 * runtime failures, including those thrown by the action, surface as MojoExecutionException.
 */
package net.sf.braranex.maven.scm;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.sf.braranex.maven.scm.component.DependenciesResolver;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Component;
import org.apache.maven.plugins.annotations.Parameter;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuildingException;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.resolution.DependencyResolutionException;

public abstract class DependenciesProcessorMojo extends AbstractMojo {

	private static final String ENV_SCM_USER = "SCM_USER";

	private static final String ENV_SCM_PASS = "SCM_PASS";

	/**
	 * Coordinate string passed to Refs.asArtifactCoordinate, so it must parse as an Aether
	 * coordinate such as group:artifact:pom:version.
	 */
	@Parameter(property = "project", required = true)
	private String project;

	@Parameter(property = "user", required = false)
	private String scmUser;

	/**
	 * When true, the password is read from the console instead of the environment.
	 */
	@Parameter(property = "pass", required = false)
	private boolean askPass;

	@Parameter(property = "transport", required = false)
	private String transport;

	@Component
	private DependenciesResolver dependencies;

	public void processDependencies(Consumer<Project> action) throws MojoExecutionException, MojoFailureException {
		try {
			List<MavenProject> deps = dependencies.snapshotsOf(Refs.asArtifactCoordinate(project));
			if (deps == null || deps.isEmpty()) {
				return;
			}

			String scmUser = this.scmUser;
			char[] scmPass = askPass ? askPass() : null;
			// The environment fallback applies only when no user is configured and no prompt was
			// requested. It then takes both values from SCM_USER and SCM_PASS, and either may stay
			// null. A configured user without the prompt gets a null password.
			if (!askPass && scmUser == null && scmPass == null) {
				scmUser = System.getenv(ENV_SCM_USER);
				scmPass = Optional.ofNullable(System.getenv(ENV_SCM_PASS)).map(String::toCharArray).orElse(null);
			}

			File workDirectory = new File(".");
			// Every project gets the same user and password array, in list order, and the first
			// failing action stops the loop.
			for(MavenProject dependency : deps) {
				action.accept(asProject(dependency, scmUser, scmPass, workDirectory));
			}
		} catch (ArtifactResolutionException | DependencyResolutionException | ProjectBuildingException e) {
			throw new MojoExecutionException(e.getMessage(), e);
		} catch(RuntimeException e) {
			throw new MojoExecutionException(e.getMessage(), e);
		}
	}

	private Project asProject(MavenProject mavenProject, String scmUser, char[] scmPass, File workDirectory) {
		File projectDirectory = getProjectDirectory(workDirectory, mavenProject);
		Project project = Projects.getInstance(mavenProject, projectDirectory);
		project.setScmUser(scmUser);
		project.setScmPass(scmPass);
		project.setTransport(transport);
		return project;
	}

	private File getProjectDirectory(File workDirectory, MavenProject p) {
		String dir = p.getGroupId() + '-' + p.getArtifactId() + '-' + p.getVersion();
		// Characters other than letters, digits, '-', '_' and '.' become '-'; group org.example,
		// artifact lib, version 1.0+b2 gives org.example-lib-1.0-b2 under the current directory.
		dir = dir.replaceAll("[^A-Za-z0-9\\-_\\.]", "-");
		return new File(workDirectory, dir);
	}

	private char[] askPass() {
		getLog().info("SCM password:");
		return System.console().readPassword();
	}

}
