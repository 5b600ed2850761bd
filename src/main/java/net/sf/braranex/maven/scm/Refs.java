/*
 * Builds Aether-style coordinate strings groupId:artifactId:extension:version from Maven projects,
 * model dependencies, artifacts and graph nodes, and turns such strings into DefaultArtifact
 * instances. The pom variants pass a null type so the coordinate names the pom.
 */
package net.sf.braranex.maven.scm;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.maven.model.Dependency;
import org.apache.maven.project.MavenProject;
import org.eclipse.aether.artifact.Artifact;
import org.eclipse.aether.artifact.DefaultArtifact;
import org.eclipse.aether.graph.DependencyNode;

public class Refs {
	
	public static String of(MavenProject p) {
		// Packaging fills the extension slot, so a jar project gives g:a:jar:1.0.
		return createRef(p.getGroupId(), p.getArtifactId(), p.getPackaging(), p.getVersion());
	}
	
	public static String pom(MavenProject p) {
		return createRef(p.getGroupId(), p.getArtifactId(), null, p.getVersion());
	}
	
	public static String of(Artifact a) {
		return createRef(a.getGroupId(), a.getArtifactId(), a.getExtension(), a.getVersion());
	}
	
	public static String pom(Artifact a) {
		return createRef(a.getGroupId(), a.getArtifactId(), null, a.getVersion());
	}
	
	public static String of(Dependency d) {
		return createRef(d.getGroupId(), d.getArtifactId(), d.getType(), d.getVersion());
	}
	
	public static String of(DependencyNode d) {
		Artifact artifact = d.getArtifact();
		return createRef(artifact.getGroupId(), artifact.getArtifactId(), artifact.getExtension(), artifact.getVersion());
	}
	
	public static String pom(DependencyNode d) {
		Artifact artifact = d.getArtifact();
		return createRef(artifact.getGroupId(), artifact.getArtifactId(), null, artifact.getVersion());
	}
	
	public static String pom(Dependency d) {
		return createRef(d.getGroupId(), d.getArtifactId(), null, d.getVersion());
	}
	
	public static String createRef(String groupId, String artifactId, String packaging, String version) {
		// A null packaging falls back to pom, so (g, a, null, 1.0) gives g:a:pom:1.0; other null
		// parts are written as the text null.
		return groupId + ':' + artifactId + ':' + ObjectUtils.firstNonNull(packaging, "pom") + ':' + version;
	}
	
	public static Artifact asArtifactCoordinate(String groupId, String artifactId, String packaging, String version) {
		return asArtifactCoordinate(createRef(groupId, artifactId, packaging, version));
	}
	
	public static Artifact asArtifactCoordinate(String ref) {
		// DefaultArtifact reads a four-part string as groupId:artifactId:extension:version.
		return new DefaultArtifact(ref);
	}

}
