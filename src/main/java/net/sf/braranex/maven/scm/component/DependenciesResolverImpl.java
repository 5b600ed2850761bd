/*
 * Resolves the snapshot dependencies of one Maven artifact and returns their projects so that each
 * project comes after the projects it depends on. The repository system first resolves the
 * artifact's dependencies against the snapshot-enabled repositories of the session's profiles. A
 * MavenProject is then built from each resolved artifact's pom, and the modules of those projects
 * are resolved the same way. contextualize must run before any other method, because it sets up
 * the repository system, the project builder, the session and the shared project building request
 * that every later call uses.
 */
package net.sf.braranex.maven.scm.component;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.sf.braranex.maven.scm.Refs;
import net.sf.braranex.maven.scm.filter.CompositePredicate;
import net.sf.braranex.maven.scm.filter.DependencyRefFilter;
import net.sf.braranex.maven.scm.filter.SnapshotDependencyFilter;
import net.sf.braranex.maven.scm.filter.UniqueDependencyRefFilter;

import org.apache.commons.lang3.StringUtils;
import org.apache.maven.execution.MavenSession;
import org.apache.maven.model.Dependency;
import org.apache.maven.model.ModelBase;
import org.apache.maven.model.Profile;
import org.apache.maven.model.Repository;
import org.apache.maven.project.DefaultProjectBuildingRequest;
import org.apache.maven.project.MavenProject;
import org.apache.maven.project.ProjectBuilder;
import org.apache.maven.project.ProjectBuildingException;
import org.apache.maven.project.ProjectBuildingRequest;
import org.apache.maven.settings.Server;
import org.codehaus.plexus.PlexusContainer;
import org.codehaus.plexus.component.annotations.Component;
import org.codehaus.plexus.component.repository.exception.ComponentLookupException;
import org.codehaus.plexus.context.Context;
import org.codehaus.plexus.context.ContextException;
import org.codehaus.plexus.personality.plexus.lifecycle.phase.Contextualizable;
import org.eclipse.aether.RepositorySystem;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.collection.CollectRequest;
import org.eclipse.aether.graph.DependencyFilter;
import org.eclipse.aether.metadata.DefaultMetadata;
import org.eclipse.aether.metadata.Metadata;
import org.eclipse.aether.repository.Authentication;
import org.eclipse.aether.repository.RemoteRepository;
import org.eclipse.aether.repository.RepositoryPolicy;
import org.eclipse.aether.resolution.ArtifactResolutionException;
import org.eclipse.aether.resolution.ArtifactResult;
import org.eclipse.aether.resolution.DependencyRequest;
import org.eclipse.aether.resolution.DependencyResolutionException;
import org.eclipse.aether.resolution.DependencyResult;
import org.eclipse.aether.resolution.MetadataRequest;
import org.eclipse.aether.util.repository.AuthenticationBuilder;

/**
 * A Plexus component for collecting dependencies of a particular Maven artifact and their dependencies
 * in a topological order.
 */
@Component(role = DependenciesResolver.class, hint = "default")
public class DependenciesResolverImpl implements DependenciesResolver, Contextualizable {

  /**
   * All five fields are assigned only in contextualize and stay null until it has run.
   */
  private PlexusContainer container;
  private RepositorySystem repositorySystem;
  private MavenSession session;
  private ProjectBuilder projectBuilder;
  private ProjectBuildingRequest projectRequest;

  @Override
  public void contextualize(Context context) throws ContextException {
    // The context entry under "plexus" is cast directly to the container, so a different object
    // type fails here with a ClassCastException.
    container = (PlexusContainer) context.get("plexus");
    try {
      repositorySystem = container.lookup(RepositorySystem.class);
      projectBuilder = container.lookup(ProjectBuilder.class);
      session = container.lookup(MavenSession.class);
      // This must come after the session lookup, because prepareResolveRequest copies the
      // session's own project building request.
      projectRequest = prepareResolveRequest();
    } catch (ComponentLookupException e) {
      // A failed lookup leaves the component unusable, so it is rethrown unchecked rather than as
      // a ContextException.
      throw new IllegalStateException(e);
    }
  }

  @Override
  public List<MavenProject> snapshotsOf(Artifact ref) throws
      ProjectBuildingException,
      DependencyResolutionException,
      ArtifactResolutionException {

    // SnapshotDependencyFilter serves in two roles: resolveSnapshotsOf uses it as an Aether
    // DependencyFilter, and here it is a Predicate over model dependencies in the composite passed
    // to the walk.
    SnapshotDependencyFilter filter = new SnapshotDependencyFilter();
    List<MavenProject> mavenProjects = resolveSnapshotsOf(ref);

    if (mavenProjects == null || mavenProjects.isEmpty()) {
      return Collections.emptyList();
    }

    // Module refs use the parent's groupId and version, the module entry as artifactId, and no
    // classifier. They mark dependencies that point at modules of a resolved project rather than
    // at separate artifacts.
    Set<String> moduleRefs = new TreeSet<>();
    Map<String, MavenProject> projectsByRef = new HashMap<>(mavenProjects.size() + 1);
    for (MavenProject mavenProject : mavenProjects) {
      // putIfAbsent keeps the first project seen for a pom ref, so a project that resolveProjects
      // lists more than once maps to its first instance.
      projectsByRef.putIfAbsent(Refs.pom(mavenProject), mavenProject);
      for (String module : nvl(mavenProject.getModules())) {
        String moduleRef = Refs.createRef(mavenProject.getGroupId(), module, null, mavenProject.getVersion());
        moduleRefs.add(moduleRef);
      }
    }

    // The dependencies of every resolved project, minus those on module refs, are merged into one
    // list. That list becomes the root's dependency list for the walk below.
    List<Dependency> dependencies = new ArrayList<>();
    for (MavenProject mavenProject : mavenProjects) {
      for (Dependency d : nvl(mavenProject.getDependencies())) {
        if (!moduleRefs.contains(Refs.pom(d))) {
          dependencies.add(d);
        }
      }
    }

    return reorderDependenciesTopologically(
        new ArrayList<>(),
        projectsByRef.get(Refs.pom(ref)),
        dependencies,
        projectsByRef,
        CompositePredicate.of(filter, new DependencyRefFilter(new UniqueDependencyRefFilter(moduleRefs)))
    );
  }

  /**
   * Resolves artifacts as snapshots and then retrieves detailed maven information for these artifacts.
   *
   * @param ref a coordinate of an artifact to resolve.
   * @return a list of all packaged snapshot dependencies of the given artifact.
   */
  private List<MavenProject> resolveSnapshotsOf(Artifact ref) throws
      DependencyResolutionException,
      ArtifactResolutionException,
      ProjectBuildingException {

    // Resolution happens in two steps: Aether first resolves artifact files through the snapshot
    // filter, and then a project is built from each artifact's pom.
    return resolveProjects(
        resolveArtifacts(
            ref,
            new SnapshotDependencyFilter()
        )
    );
  }

  private List<MavenProject> resolveProjects(List<ArtifactResult> refs) throws
      ArtifactResolutionException,
      ProjectBuildingException,
      DependencyResolutionException {
    if (refs == null || refs.isEmpty()) {
      return Collections.emptyList();
    }
    // Each artifact's project is appended, followed by the projects resolved from its modules.
    // Those module projects come from resolveModuleDependencies, which calls back into
    // resolveSnapshotsOf, so the recursion follows module nesting.
    List<MavenProject> result = new ArrayList<>(refs.size());
    // One filter instance is shared by every artifact in this call, so any state it keeps spans
    // all of them. Each nested call creates its own instance.
    Predicate<String> filter = new UniqueDependencyRefFilter();
    for (ArtifactResult ref : refs) {
      MavenProject mavenProject = resolveProject(ref);
      result.add(mavenProject);
      result.addAll(nvl(resolveModuleDependencies(mavenProject, filter)));
    }
    return result;
  }

  /**
   * Uses pom.xml as it is, and otherwise the sibling file with the classifier dropped and the
   * extension swapped, so "lib-1.0-SNAPSHOT.jar" and "lib-1.0-SNAPSHOT-tests.jar" read
   * "lib-1.0-SNAPSHOT.pom" from the same directory.
   */
  private MavenProject resolveProject(ArtifactResult ref) throws ProjectBuildingException, ArtifactResolutionException {
    File artifactFile = ref.getArtifact().getFile();
    String classifier = ref.getArtifact().getClassifier();
    String fileName = classifier.isEmpty() ? artifactFile.getName() : artifactFile.getName().replace("-" + classifier + ".", ".");
    // The name check ignores case, so "POM.XML" is also used directly.
    File pomFile = artifactFile.getName().equalsIgnoreCase("pom.xml")
        ? artifactFile
        :   new File(artifactFile.getParent(), replaceFileExtension(fileName, ".pom"));
    // Every build reuses the request prepared in contextualize, so all projects share its profiles
    // and settings.
    return projectBuilder.build(pomFile, projectRequest).getProject();
  }

  /**
   * The walk is depth-first post-order: each accepted dependency that maps to a known project is
   * visited before the current project is appended. No visited set is kept, so whether a project
   * reached by two paths appears twice depends only on the filter.
   */
  private List<MavenProject> reorderDependenciesTopologically(
      List<MavenProject> collector,
      MavenProject project,
      List<Dependency> projectDependencies,
      Map<String, MavenProject> projectsByRef,
      Predicate<Dependency> filter
  ) {
    for (Dependency dependency : nvl(projectDependencies)) {
      if (filter.test(dependency)) {
        // Dependencies with no matching resolved project add nothing, so only snapshot projects
        // from this resolution reach the result.
        MavenProject dep = projectsByRef.get(Refs.pom(dependency));
        if (dep != null) {
          reorderDependenciesTopologically(collector, dep, dep.getDependencies(), projectsByRef, filter);
        }
      }
    }
    collector.add(project);
    return collector;
  }

  private ProjectBuildingRequest prepareResolveRequest() {
    // A separate request object is built from the session's request, so changes made to it here
    // are not made on the session's own object.
    return new DefaultProjectBuildingRequest(session.getProjectBuildingRequest());
  }

  private List<RemoteRepository> getSnapshotRepositories() {
    return getSnapshotRepositories(projectRequest.getProfiles(), projectRequest.getActiveProfileIds());
  }

  private List<RemoteRepository> getSnapshotRepositories(List<Profile> profiles, List<String> activeProfileIds) {
    // A profile counts if its id is empty, equals "default", or is listed as active. From those
    // profiles, only repositories whose snapshot policy exists and is enabled are kept.
    return nvl(profiles).stream()
        .filter(p -> StringUtils.isEmpty(p.getId()) || Objects.equals(p.getId(), "default") || activeProfileIds.contains(p.getId()))
        .map(ModelBase::getRepositories)
        .flatMap(Collection::stream)
        .filter(repo -> repo.getSnapshots() != null && repo.getSnapshots().isEnabled())
        .map(this::toRemoteRepository)
        .collect(Collectors.toList());
  }

  private RemoteRepository toRemoteRepository(Repository repository) {
    // The content type starts as null and is set from the repository layout below.
    RemoteRepository.Builder builder = new RemoteRepository.Builder(repository.getId(), null, repository.getUrl());
    // A blank or missing snapshot checksum policy falls back to failing on checksum mismatch. For
    // example, a snapshot policy of "warn" is kept, while an empty one becomes "fail".
    String checksumPolicy = repository.getSnapshots() != null
        && StringUtils.isNotEmpty(repository.getSnapshots().getChecksumPolicy())
        ? repository.getSnapshots().getChecksumPolicy()
        : RepositoryPolicy.CHECKSUM_POLICY_FAIL;
    // The same policy applies to releases and snapshots: it is enabled and updates on every
    // resolution, so nothing is served only from a stale local copy.
    RepositoryPolicy policy = new RepositoryPolicy(
        true,
        RepositoryPolicy.UPDATE_POLICY_ALWAYS,
        checksumPolicy
    );
    builder.setReleasePolicy(policy);
    builder.setSnapshotPolicy(policy);
    builder.setPolicy(policy);
    builder.setContentType(repository.getLayout());
    // Credentials come from the settings server whose id matches the repository id. They are
    // attached only when that server has a username or a password.
    Server server = session.getSettings().getServer(repository.getId());
    if (server != null && (server.getUsername() != null || server.getPassword() != null)) {
      Authentication auth = new AuthenticationBuilder()
          .addUsername(server.getUsername())
          .addPassword(server.getPassword())
          .build();
      builder.setAuthentication(auth);
    }
    return builder.build();
  }

  private List<ArtifactResult> resolveArtifacts(Artifact ref, DependencyFilter filter) throws
      DependencyResolutionException {
    // The repository list is computed once and shared by resolution and the metadata refresh, so
    // both go to the same repositories.
    List<RemoteRepository> repositories = getSnapshotRepositories();
    List<ArtifactResult> artifacts = resolveArtifacts(repositories, ref, filter);
    refreshMetadata(repositories, artifacts);
    return artifacts;
  }

  private List<ArtifactResult> resolveArtifacts(
      List<RemoteRepository> repositories,
      Artifact ref,
      DependencyFilter filter
  ) throws DependencyResolutionException {

    // build the list of repositories, resolve the artifact of interest
    CollectRequest resolveRequest = new CollectRequest();
    // The root dependency has no scope; only the artifact coordinate matters for collection.
    resolveRequest.setRoot(new org.eclipse.aether.graph.Dependency(ref, null));
    addRepositories(resolveRequest, repositories);
    DependencyRequest dependencyRequest = new DependencyRequest(resolveRequest, filter);
    DependencyResult result = repositorySystem.resolveDependencies(session.getRepositorySession(), dependencyRequest);
    // A null result becomes a null list, and both refreshMetadata and resolveProjects treat that
    // as empty.
    return result != null ? result.getArtifactResults() : null;
  }

  private void refreshMetadata(
      List<RemoteRepository> repositories,
      List<ArtifactResult> artifacts
  ) {
    if (artifacts == null || artifacts.isEmpty()) {
      return;
    }

    // For each repository, one batch is sent containing a snapshot maven-metadata.xml request per
    // resolved artifact. Local copies are not favoured, and the returned results are not read
    // here.
    for (RemoteRepository repository : nvl(repositories)) {
      Collection<MetadataRequest> requests = new ArrayList<>();
      for (ArtifactResult artifactResult : artifacts) {
        MetadataRequest request = new MetadataRequest();
        request.setFavorLocalRepository(false);
        request.setRepository(repository);
        Artifact artifact = artifactResult.getArtifact();
        Metadata metadata =
            new DefaultMetadata(
                artifact.getGroupId(),
                artifact.getArtifactId(), artifact.getVersion(), "maven-metadata.xml", Metadata.Nature.SNAPSHOT
            );
        request.setMetadata(metadata);
        requests.add(request);
      }
      repositorySystem.resolveMetadata(session.getRepositorySession(), requests);
    }
  }

  /**
   * Finds refs to all the modules of the given project and resolves snapshots of
   * all dependencies of all modules.
   *
   * @param project a {@link MavenProject} instance of the given artifact being processed.
   * @param filter  a predicate to filter out unwanted coordinates.
   * @return a list of all resolved snapshots of the project modules, or {@code null} if the project has no modules.
   */
  private List<MavenProject> resolveModuleDependencies(MavenProject project, Predicate<String> filter) throws
      DependencyResolutionException,
      ArtifactResolutionException,
      ProjectBuildingException {

    // Null rather than an empty list marks a project with no modules, and callers wrap the result
    // with nvl.
    List<String> modules = project.getModules();
    if (modules == null || modules.isEmpty()) {
      return null;
    }

    List<MavenProject> result = new ArrayList<>(modules.size());
    for (String module : nvl(project.getModules())) {

      String ref = Refs.createRef(project.getGroupId(), module, null, project.getVersion());

      // The shared filter decides which module refs get resolved. Each accepted module runs a full
      // snapshot resolution of its own.
      if (filter.test(ref)) {
        List<MavenProject> deps = resolveSnapshotsOf(Refs.asArtifactCoordinate(ref));
        result.addAll(nvl(deps));
      }
    }

    return result;
  }

  private static void addRepositories(CollectRequest request, List<RemoteRepository> repos) {
    if (repos == null || repos.isEmpty()) {
      return;
    }
    for (RemoteRepository repo : repos) {
      request.addRepository(repo);
    }
  }

  /**
   * Only the last dot counts, so "a.b-1.0.jar" becomes "a.b-1.0.pom". A name with no dot at all
   * throws.
   */
  private static String replaceFileExtension(String fileName, String newExtension) {
    int dotIndex = fileName.lastIndexOf('.');
    if (dotIndex < 0) {
      throw new IllegalStateException("Unable to replace file extension for " + fileName);
    }
    return fileName.substring(0, dotIndex) + newExtension;
  }

  /**
   * Returns an empty immutable list for null, so callers can iterate without checking.
   */
  private static <T> Collection<T> nvl(Collection<T> collection) {
    return collection == null ? Collections.emptyList() : collection;
  }

}
