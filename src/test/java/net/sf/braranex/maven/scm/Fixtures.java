package net.sf.braranex.maven.scm;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.http.server.GitServlet;
import org.eclipse.jgit.lib.StoredConfig;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;

/**
 * What the goals' tests run against, as a user has it: git remotes served over smart HTTP on
 * 127.0.0.1 by JGit's GitServlet on Jetty, a file:// snapshot repository named by a settings
 * profile, and mvn, with the local repository into which the build installed the plugin.
 */
class Fixtures extends ExternalResource
{
    static final String GROUP = "org.acme";

    private final TemporaryFolder tmp = new TemporaryFolder(new File("target"));
    private Server server;
    private File sources;
    File repository;
    private File settings;

    @Override
    protected void before() throws Throwable
    {
        tmp.create();
        sources = tmp.newFolder("sources");
        repository = tmp.newFolder("repository");
        settings = tmp.newFile("settings.xml");
        write(settings, "<settings><profiles><profile><repositories><repository><id>snapshots</id><url>"
                + repository.toURI() + "</url><snapshots><enabled>true</enabled></snapshots>"
                + "</repository></repositories></profile></profiles></settings>");

        ServletHolder git = new ServletHolder(new GitServlet());
        git.setInitParameter("base-path", tmp.newFolder("remotes").getPath());
        git.setInitParameter("export-all", "true");
        ServletContextHandler context = new ServletContextHandler();
        context.addServlet(git, "/*");
        server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.setHandler(context);
        server.start();
    }

    @Override
    protected void after()
    {
        try
        {
            server.stop();
        } catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
        tmp.delete();
    }

    String url(String name)
    {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/" + name + ".git";
    }

    /**
     * A snapshot project in a new git repository with one commit on master. Its POM has the given
     * developer connection and tag, deploys to the file repository, and holds the given elements.
     */
    Git project(String artifactId, String version, String connection, String tag, String elements) throws Exception
    {
        File dir = new File(sources, artifactId);
        write(new File(dir, "pom.xml"), pom(artifactId, version, "<scm><developerConnection>" + connection
                + "</developerConnection><tag>" + tag + "</tag></scm>"
                + "<distributionManagement><repository><id>snapshots</id><url>" + repository.toURI()
                + "</url></repository></distributionManagement>" + elements));
        Git git = Git.init().setDirectory(dir).call();
        commit(git, "First");
        return git;
    }

    static String pom(String artifactId, String version, String elements)
    {
        return "<project><modelVersion>4.0.0</modelVersion><groupId>" + GROUP + "</groupId><artifactId>"
                + artifactId + "</artifactId><version>" + version + "</version><packaging>pom</packaging>"
                + elements + "</project>";
    }

    static String dependency(String artifactId, String version)
    {
        return "<dependency><groupId>" + GROUP + "</groupId><artifactId>" + artifactId + "</artifactId><version>"
                + version + "</version><type>pom</type></dependency>";
    }

    static void commit(Git git, String message) throws Exception
    {
        git.add().addFilepattern(".").call();
        git.commit().setMessage(message).call();
    }

    /**
     * Serves each project as remote NAME.git, pushes allowed, and deploys them all in one build.
     */
    void publish(Git... projects) throws Exception
    {
        StringBuilder modules = new StringBuilder();
        for (Git project : projects)
        {
            File dir = project.getRepository().getWorkTree();
            try (Git remote = Git.cloneRepository().setBare(true).setCloneAllBranches(true)
                                 .setURI(dir.toURI().toString()).setDirectory(remote(dir.getName())).call())
            {
                StoredConfig config = remote.getRepository().getConfig();
                config.setBoolean("http", null, "receivepack", true);
                config.save();
            }
            modules.append("<module>").append(dir.getName()).append("</module>");
        }
        write(new File(sources, "pom.xml"), pom("all", "1", "<modules>" + modules + "</modules>"
                + "<properties><maven.deploy.skip>true</maven.deploy.skip></properties>"));
        Run run = mvn(sources, Collections.emptyMap(), "deploy");
        if (run.code != 0)
        {
            throw new IllegalStateException(run.log);
        }
    }

    File remote(String name)
    {
        return new File(tmp.getRoot(), "remotes/" + name + ".git");
    }

    /**
     * Runs the plugin's goal on GROUP:ROOT:pom:1.0-SNAPSHOT from the given working directory.
     */
    Run goal(File workDirectory, Map<String, String> env, String goal, String root, String... args) throws Exception
    {
        String[] all = new String[args.length + 2];
        all[0] = System.getProperty("pluginGoalPrefix") + ":" + goal;
        all[1] = "-Dproject=" + GROUP + ":" + root + ":pom:1.0-SNAPSHOT";
        System.arraycopy(args, 0, all, 2, args.length);
        return mvn(workDirectory, env, all);
    }

    File newFolder() throws IOException
    {
        return tmp.newFolder();
    }

    /**
     * The mvn command line that the tests use, with their settings and local repository.
     */
    String mvnCommand()
    {
        return "mvn -B -s " + settings.getAbsolutePath() + " -Dmaven.repo.local="
                + new File(System.getProperty("testLocalRepository")).getAbsolutePath();
    }

    Run mvn(File dir, Map<String, String> env, String... args) throws Exception
    {
        List<String> command = new ArrayList<>(Arrays.asList(mvnCommand().split(" ")));
        command.addAll(Arrays.asList(args));
        ProcessBuilder builder = new ProcessBuilder(command).directory(dir).redirectErrorStream(true);
        builder.environment().putAll(env);
        Process process = builder.start();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        IOUtils.copy(process.getInputStream(), log);
        return new Run(process.waitFor(), log.toString("UTF-8"));
    }

    static void write(File file, String text) throws IOException
    {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    static class Run
    {
        final int code;
        final String log;

        Run(int code, String log)
        {
            this.code = code;
            this.log = log;
        }
    }
}
