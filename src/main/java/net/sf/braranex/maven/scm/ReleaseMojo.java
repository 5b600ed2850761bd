/*
 * Maven goal release hands each dependency project to Project.release with the configured tag mode
 * and deploy command. An already released project counts as success. The project directory is
 * removed afterwards if the release created it.
 */
package net.sf.braranex.maven.scm;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import net.sf.braranex.maven.scm.exception.AlreadyReleasedException;
import net.sf.braranex.maven.scm.exception.ReleaseException;
import net.sf.braranex.maven.scm.exception.ScmException;

import org.apache.maven.plugin.MojoExecutionException;
import org.apache.maven.plugin.MojoFailureException;
import org.apache.maven.plugins.annotations.Mojo;
import org.apache.maven.plugins.annotations.Parameter;

@Mojo(name = "release", requiresProject = false )
public class ReleaseMojo extends DependenciesProcessorMojo {

	/**
	 * Passed unchanged to Project.release.
	 */
	@Parameter(property = "cmdDeploy", required = false, defaultValue = "mvn -U -Dmaven.test.skip=true clean deploy")
	private String cmdDeploy;
	
	@Parameter(property = "tagMode", required = false, defaultValue = "TAG")
	private ReleaseTagMode tagMode;
	
	@Override
	public void execute() throws MojoExecutionException, MojoFailureException {
		try {
			processDependencies(this::releaseProject);
		} catch (ScmException | ReleaseException e) {
			throw new MojoExecutionException(e.getMessage(), e);
		}
	}

	private void releaseProject(Project project) {
		File projectDirectory = project.getProjectDirectory();
		// Checked before release so a directory that already existed is kept afterwards.
		boolean projectDirectoryExistsBeforeRelease = projectDirectory.exists();

		try {
			String projectId = project.getMavenProject().getId();
			try {
				project.release(tagMode, cmdDeploy);
				getLog().info(String.format("(%s) released", projectId));
			} catch (AlreadyReleasedException e) {
				getLog().info(String.format("(%s) already released", projectId));
			}

			if(!projectDirectoryExistsBeforeRelease) {
				delete(projectDirectory);
			}
		} catch(IOException e) {
			// Wrapped as unchecked because the consumer cannot throw IOException;
			// processDependencies reports it as MojoExecutionException.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Deletes children before their directory; if listing fails, the directory delete then fails
	 * and the IOException names the path.
	 */
	private void delete(File dirOrFile) throws IOException {
		if(dirOrFile.isDirectory()) {
			File[] files = dirOrFile.listFiles();
			if(files != null) {
				for(File file : files) {
					delete(file);
				}
			}
		}

		if(!dirOrFile.delete()) {
			throw new IOException("Cannot delete: " + dirOrFile.getAbsolutePath());
		}
	}
}
