package net.sf.braranex.maven.scm.component;

import java.util.List;

import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuildingException;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.resolution.DependencyResolutionException;

/**
 * The default implementation returns an empty list, never null, when nothing resolves; resolution
 * and project building failures reach the caller as the declared exceptions.
 */
public interface DependenciesResolver {
  /**
   * Resolves the snapshot dependencies of the given artifact from the snapshot repositories.
   *
   * @param ref an artifact reference for which dependencies should be resolved.
   * @return list of resolved projects in topological order: dependencies come before the projects
   *     that depend on them, and the project for the given artifact reference is the last item.
   */
  List<MavenProject> snapshotsOf(Artifact ref) throws
      ProjectBuildingException,
      DependencyResolutionException,
      ArtifactResolutionException;
}
