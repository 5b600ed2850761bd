package net.sf.braranex.maven.scm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import net.sf.braranex.maven.scm.git.GitProject;

import org.apache.maven.model.Scm;
import org.apache.maven.project.MavenProject;
import org.junit.Test;

public class ScmUrlTest
{
    @Test
    public void parsesAndWritesBackUrls()
    {
        ParsedUrl scp = ParsedUrl.of("git@host:org/repo.git");
        assertNull(scp.getProtocol());
        assertEquals("git", scp.getUser());
        assertEquals("host", scp.getHost());
        assertNull(scp.getPort());
        assertEquals("org/repo.git", scp.getRelPath());
        assertEquals("git@host:org/repo.git", scp.toString());

        ParsedUrl full = ParsedUrl.of("https://user:pwd@host:8443/org/repo.git");
        assertEquals("https", full.getProtocol());
        assertEquals("user", full.getUser());
        assertEquals("pwd", full.getPassword());
        assertEquals("host", full.getHost());
        assertEquals(Integer.valueOf(8443), full.getPort());
        assertEquals("/org/repo.git", full.getPath());
        assertEquals("https://user:pwd@host:8443/org/repo.git", full.toString());

        ParsedUrl query = ParsedUrl.of("http://host/repo.git?a=1&b&c=x=y");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("a", "1");
        params.put("b", null);
        params.put("c", "x=y");
        assertEquals(params, query.getQueryString());
        assertEquals("/repo.git", query.getPath());
        assertEquals("http://host/repo.git?a=1&b&c=x=y", query.toString());
    }

    @Test
    public void transportRewritesTheDeveloperConnection()
    {
        assertEquals("git@host:org/repo.git", connection("scm:git:git@host:org/repo.git", null));
        assertEquals("https://git@host/org/repo.git", connection("scm:git:git@host:org/repo.git", "https"));
        assertEquals("https://host/org/repo.git", connection("scm:git:https://host/org/repo.git", "https"));
    }

    private static String connection(String developerConnection, String transport)
    {
        MavenProject mavenProject = new MavenProject();
        mavenProject.setScm(new Scm());
        mavenProject.getScm().setDeveloperConnection(developerConnection);
        Project project = new GitProject(mavenProject, new File("."));
        project.setTransport(transport);
        return project.getScmDeveloperConnection();
    }
}
