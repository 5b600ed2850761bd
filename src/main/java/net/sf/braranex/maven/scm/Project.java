/*
 * Base for an SCM-backed dependency project, holding the Maven model, the local directory it is
 * checked out into, and the credentials and transport set by the caller. Checkout and release are
 * left to subclasses. Shared helpers rewrite the developer connection to the chosen transport and
 * run a deploy command in the project directory. Other helpers edit pom.xml files in place to drop
 * -SNAPSHOT or change the SCM tag, returning the files that changed.
 */
package net.sf.braranex.maven.scm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import net.sf.braranex.maven.scm.exception.ReleaseException;
import net.sf.braranex.maven.scm.exception.ScmException;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.maven.model.Scm;
import org.apache.maven.project.MavenProject;

public abstract class Project {

	private static final String SCM_PREFIX = "scm:";

	private final MavenProject project;

	private final File projectDirectory;

	private String scmUser;

	private char[] scmPass;

	/**
	 * Protocol that getScmDeveloperConnection forces onto the connection URL; null keeps the URL
	 * as written.
	 */
	private String transport;

	public Project(MavenProject project, File projectDirectory) {
		this.project = project;
		this.projectDirectory = projectDirectory;
	}

	public String getScmUser() {
		return scmUser;
	}

	public void setScmUser(String scmUser) {
		this.scmUser = scmUser;
	}

	public char[] getScmPass() {
		return scmPass;
	}

	public void setScmPass(char[] scmPass) {
		this.scmPass = scmPass;
	}

	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}

	public String getScmDeveloperConnection() {
		Scm scm = project.getScm();
		if(scm == null || scm.getDeveloperConnection() == null) {
			return null;
		}

		String conn = scm.getDeveloperConnection();
		if(conn.startsWith(SCM_PREFIX)) {
			int prefixEnd = conn.indexOf(':', SCM_PREFIX.length());
			if(prefixEnd > 0) {
				conn = conn.substring(prefixEnd + 1);
			}
		}

		String transport = getTransport();
		if(transport != null && !conn.startsWith(transport)) {
			final ParsedUrl url = ParsedUrl.of(conn);
			url.setProtocol(transport);
			url.setPath("/" + url.getRelPath());
			conn = url.toString();
		}

		return conn;
	}
	
	public abstract void release(ReleaseTagMode tagMode, String cmdDeploy) throws ScmException, ReleaseException;

	public abstract void checkout() throws ScmException;

	public MavenProject getMavenProject() {
		return project;
	}

	public File getProjectDirectory() {
		return projectDirectory;
	}

	public boolean deploy(String cmdDeploy) throws IOException, InterruptedException {
		File pom = getPom(true);
		// The command is split on runs of whitespace with no quoting and runs in the directory
		// holding pom.xml, which must exist.
		Process proc = Runtime.getRuntime().exec(cmdDeploy.split("\\s+"), null, pom.getParentFile());

		// Error output is copied on its own thread while standard output is copied here, so the
		// command never waits on a full pipe.
		Thread errors = new Thread(() -> {
			try(InputStream output = proc.getErrorStream()) {
				IOUtils.copy(output, System.err);
			} catch(IOException e) {
				throw new UncheckedIOException(e);
			}
		});
		errors.start();

		try(InputStream output = proc.getInputStream()) {
			IOUtils.copy(output, System.out);
		}

		// Joining the error thread first ensures all error output is copied before returning; any
		// non-zero exit code gives false.
		errors.join();
		return proc.waitFor() == 0;
	}

	/**
	 * A missing scm entry or blank tag raises IllegalStateException, and a blank developer
	 * connection raises IllegalArgumentException.
	 */
	protected Scm getValidatedScm() throws ScmException {
		MavenProject project = getMavenProject();

		final Scm scm = project.getScm();
		if(scm == null) {
			throw new IllegalStateException(String.format("(%s) No SCM entry", project.getId()));
		}

		if(StringUtils.isBlank(scm.getTag())) {
			throw new IllegalStateException(String.format("(%s) No SCM tag", project.getId()));
		}

		if(StringUtils.isBlank(scm.getDeveloperConnection())) {
			throw new IllegalArgumentException(String.format("(%s) No SCM developer connection", project.getId()));
		}

		return scm;
	}

	protected File getPom(boolean required) {
		File pom = new File(projectDirectory, "pom.xml");
		if(required && !pom.exists()) {
			throw new IllegalStateException(String.format("(%s) File not found: %s", project.getId(), pom.getAbsoluteFile()));
		}
		return pom;
	}

	/**
	 * Module poms come first and the root pom last; only the root pom is required to exist.
	 */
	protected List<File> getAllPoms() {
		File pom = getPom(true);
		List<File> modulePoms = getModulePoms();
		if(modulePoms == null || modulePoms.isEmpty()) {
			return Collections.singletonList(pom);
		}

		List<File> allPoms = new ArrayList<>(modulePoms.size() + 1);
		allPoms.addAll(modulePoms);
		allPoms.add(pom);
		return allPoms;
	}

	protected List<File> getModulePoms() {
		List<String> modules = getMavenProject().getModules();
		if(modules == null || modules.isEmpty()) {
			return Collections.emptyList();
		}

		List<File> poms = new ArrayList<>(modules.size());
		for(String module : modules) {
			File moduleDirectory = new File(getProjectDirectory(), module);
			poms.add(new File(moduleDirectory, "pom.xml"));
		}
		return poms;
	}

	protected List<File> finalizeVersions() throws IOException {
		List<File> poms = getAllPoms();
		if(poms == null || poms.isEmpty()) {
			return Collections.emptyList();
		}

		List<File> changedPoms = new ArrayList<>(poms.size());
		for(File pom : poms) {
			if(finalizeVersions(pom)) {
				changedPoms.add(pom);
			}
		}
		return changedPoms;
	}

	protected List<File> finalizeTags(Scm scm, String tag) throws IOException {
		// Nothing is written when the tag is unchanged. Only an exact <tag>old</tag> text is
		// replaced, and the in-memory tag changes only if the file did.
		if(tag.equals(scm.getTag())) {
			return Collections.emptyList();
		}

		File pom = getPom(true);

		Function<String, String> tagUpdater = file -> file.replace("<tag>" + scm.getTag() + "</tag>", "<tag>" + tag + "</tag>");
		if(updateFile(pom, tagUpdater)) {
			scm.setTag(tag);
			return Collections.singletonList(pom);
		}

		return Collections.emptyList();
	}

	protected static String finalizeVersion(String version){
		// Removes every -SNAPSHOT, so 1.2-SNAPSHOT becomes 1.2; applied to a whole pom text, it
		// hits every version that carries it.
		return version != null ? version.replace("-SNAPSHOT", "") : version;
	}

	private boolean finalizeVersions(File pom) throws IOException {
		return updateFile(pom, Project::finalizeVersion);
	}

	/**
	 * Uses the platform default charset both ways and writes only when the updater returns
	 * different text.
	 */
	private boolean updateFile(File file, Function<String, String> updater) throws IOException {
		String content = null;
		try(InputStream is = new FileInputStream(file)){
			content = IOUtils.toString(is, Charset.defaultCharset());
		}

		String updated = updater.apply(content);
		boolean isUpdated = !content.equals(updated);
		if(isUpdated) {
			try(OutputStream out = new FileOutputStream(file)){
				IOUtils.write(updated, out, Charset.defaultCharset());
			}
		}
		return isUpdated;
	}

}
