/*
 * Wraps a JGit repository handle together with the authentication needed to reach its remote. The
 * remote URL scheme decides between HTTP user and password credentials and an SSH session factory.
 * Instances are made only by open or clone, and prepare attaches the stored authentication to each
 * push. The operations serve a release flow: check out a branch, stage and commit files, merge a
 * commit, tag, then push branch deletions together with the tag. close must be called to release
 * the repository.
 */
package net.sf.braranex.maven.scm.git;

import com.jcraft.jsch.IdentityRepository;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.agentproxy.AgentProxyException;
import com.jcraft.jsch.agentproxy.Connector;
import com.jcraft.jsch.agentproxy.ConnectorFactory;
import com.jcraft.jsch.agentproxy.RemoteIdentityRepository;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.sf.braranex.maven.scm.ParsedUrl;
import net.sf.braranex.maven.scm.exception.ScmException;

import org.eclipse.jgit.api.AddCommand;
import org.eclipse.jgit.api.CreateBranchCommand;
import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.api.GitCommand;
import org.eclipse.jgit.api.ListBranchCommand;
import org.eclipse.jgit.api.MergeResult;
import org.eclipse.jgit.api.PushCommand;
import org.eclipse.jgit.api.TransportCommand;
import org.eclipse.jgit.api.TransportConfigCallback;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.errors.TransportException;
import org.eclipse.jgit.lib.Constants;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.transport.CredentialsProvider;
import org.eclipse.jgit.transport.JschConfigSessionFactory;
import org.eclipse.jgit.transport.OpenSshConfig;
import org.eclipse.jgit.transport.RefSpec;
import org.eclipse.jgit.transport.RemoteSession;
import org.eclipse.jgit.transport.SshTransport;
import org.eclipse.jgit.transport.Transport;
import org.eclipse.jgit.transport.URIish;
import org.eclipse.jgit.transport.UsernamePasswordCredentialsProvider;
import org.eclipse.jgit.util.FS;

class GitClient implements AutoCloseable
{
    /**
     * The prefixes are compared case-sensitively with the remote URL, and any URL that starts with
     * neither, such as an scp-style address, takes the SSH path.
     */
    private static String URI_PREFIX_HTTPS = "https://";
    private static String URI_PREFIX_HTTP = "http://";

    private final Git git;
    /**
     * Only one of the credentials provider and the transport callback is ever set: the provider
     * for HTTP(S) remotes, and then only when a user is given, or the callback for other remotes.
     */
    private final CredentialsProvider credentialsProvider;
    private final TransportConfigCallback transportConfigCallback;

    private GitClient(Git git, CredentialsProvider credentialsProvider, TransportConfigCallback transportConfigCallback)
    {
        this.git = git;
        this.credentialsProvider = credentialsProvider;
        this.transportConfigCallback = transportConfigCallback;
    }

    /**
     * Opens an existing working copy and picks the authentication style from remote.origin.url in
     * its config. The handle is closed before the exception when no origin URL is configured, so
     * nothing leaks.
     */
    public static GitClient open(File dir, String user, char[] pass) throws GitAPIException, IOException
    {
        Git git = Git.open(dir);
        String url = git.getRepository().getConfig().getString("remote", "origin", "url");
        if (url == null)
        {
            git.close();
            throw new IllegalStateException("Remote url not defined " + url);
        }

        if (url.startsWith(URI_PREFIX_HTTP) || url.startsWith(URI_PREFIX_HTTPS))
        {
            CredentialsProvider credentialsProvider = getHttpCredentialsProvider(user, pass);
            return new GitClient(git, credentialsProvider, null);
        } else
        {
            // The user is merged into a copy of the URL used only by the SSH session callback, and
            // the remote URL stored in the repository config is not changed.
            String urlWithUser = addUserToUrl(url, user);
            return new GitClient(git, null, getSshTransportConfigCallback(urlWithUser, pass));
        }
    }

    /**
     * Clones into the given directory. For SSH the clone uses the URL with the user inserted, and
     * the same callback is kept so that later pushes authenticate the same way.
     */
    public static GitClient clone(String url, File toDirectory, String user, char[] pass)
            throws GitAPIException
    {
        if (url.startsWith(URI_PREFIX_HTTP) || url.startsWith(URI_PREFIX_HTTPS))
        {
            CredentialsProvider credentialsProvider = getHttpCredentialsProvider(user, pass);
            Git git = Git.cloneRepository()
                         .setURI(url)
                         .setDirectory(toDirectory)
                         .setCredentialsProvider(credentialsProvider)
                         .call();
            return new GitClient(git, credentialsProvider, null);
        } else
        {
            String urlWithUser = addUserToUrl(url, user);
            TransportConfigCallback transportConfigCallback = getSshTransportConfigCallback(urlWithUser, pass);
            Git git = Git.cloneRepository()
                         .setURI(urlWithUser)
                         .setDirectory(toDirectory)
                         .setTransportConfigCallback(transportConfigCallback)
                         .call();
            return new GitClient(git, null, transportConfigCallback);
        }
    }

    /**
     * Compares full ref names, so "v1" matches only refs/tags/v1 and never a branch of that name.
     */
    public boolean tagExists(String name) throws GitAPIException
    {
        String ref = toTagRef(name);
        return git.tagList()
                  .call()
                  .stream()
                  .map(Ref::getName)
                  .anyMatch(ref::equals);
    }

    /**
     * Creates a local branch tracking origin/<branch> when no local branch of that name exists,
     * and otherwise switches to the existing one. GitProject catches RefNotFoundException from
     * this call to detect a missing release branch.
     */
    public Ref checkoutBranch(String branch) throws GitAPIException
    {
        boolean createNewLocalBranch = !branchExists(branch);

        return git.checkout()
                  .setName(branch)
                  .setCreateBranch(createNewLocalBranch)
                  .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
                  .setStartPoint("origin/" + branch)
                  .call();
    }

    /**
     * Switches to an existing branch or tag without creating anything, and checking out a tag
     * leaves HEAD detached.
     */
    public Ref checkout(String tagOrBranch) throws GitAPIException
    {
        return git.checkout()
                  .setName(tagOrBranch)
                  .setUpstreamMode(CreateBranchCommand.SetupUpstreamMode.TRACK)
                  .call();

    }

    /**
     * Merges the commit into the current branch and tells the caller whether anything changed.
     * Conflicts are checked before the status so that the message names the conflicting paths. Any
     * other unsuccessful status throws with its name, and ALREADY_UP_TO_DATE returns false so that
     * GitProject skips pushing and tagging.
     */
    public boolean merge(ObjectId commitId, String msg) throws ScmException
    {
        try
        {
            MergeResult result = git.merge()
                                    .include(commitId)
                                    .setMessage(msg)
                                    .call();
            MergeResult.MergeStatus status = result.getMergeStatus();

            Map<String, int[][]> conflicts = result.getConflicts();
            if (conflicts != null && !conflicts.isEmpty())
            {
                // Only the conflicting paths are reported, joined as "pom.xml, src/A.java", and
                // the per-file conflict ranges are dropped.
                String msgConflicts = conflicts.keySet()
                                               .stream()
                                               .collect(Collectors.joining(", "));
                throw new ScmException("Merge conflicts: " + msgConflicts);
            }

            if (!status.isSuccessful())
            {
                throw new ScmException("Merge failed: " + status.name());
            }

            // Every other successful status, such as a fast-forward or a new merge commit, returns
            // true.
            return !MergeResult.MergeStatus.ALREADY_UP_TO_DATE.equals(status);
        } catch (GitAPIException e)
        {
            throw new ScmException(e);
        }
    }

    public void push() throws GitAPIException
    {
        // No refspecs and no tag, so the push follows the remote's configured defaults, with the
        // stored authentication applied.
        push(null, null);
    }

    /**
     * With no refspecs, the push uses the remote's configured defaults, or, with a tag, the
     * current branch. The tag is added as an extra ref in the same push.
     */
    public void push(List<RefSpec> refs, Ref tag) throws GitAPIException
    {
        // prepare has to run before call so that the SSH callback or the HTTP credentials reach
        // the transport.
        PushCommand cmd = prepare(git.push());
        if (refs != null && !refs.isEmpty())
        {
            cmd.setRefSpecs(refs);
        } else if (tag != null)
        {
            // Once any ref is added, the remote's defaults are no longer used, so without HEAD a
            // tag-only push would leave the current branch unpushed.
            cmd.add(Constants.HEAD);
        }

        if (tag != null)
        {
            cmd.add(tag);
        }

        cmd.call();
    }

    public Ref tag(String tagName) throws GitAPIException
    {
        return git.tag()
                  .setName(tagName)
                  .call();
    }

    /**
     * Stages files by turning each canonical path into a path relative to the working tree root,
     * with forward slashes, as JGit file patterns expect. For example, /work/repo/sub/pom.xml
     * under the root /work/repo/ becomes "sub/pom.xml". A null or empty list does nothing.
     */
    public void add(List<File> files) throws GitAPIException
    {
        if (files == null || files.isEmpty())
        {
            return;
        }
        try
        {
            // The working tree root is the parent of the repository's .git directory. The trailing
            // separator stops a sibling such as /work/repo2 from passing the prefix check.
            String root = git.getRepository().getDirectory().getParentFile().getCanonicalPath() + File.separator;
            List<String> filePatterns = new ArrayList<>();
            for (File file : files)
            {
                String filePath = file.getCanonicalPath();
                if (!filePath.startsWith(root))
                {
                    // Every path is checked before anything is staged, so one file outside the
                    // repository leaves the index untouched.
                    throw new IllegalArgumentException(String.format("%s is outside git repository directory %s", filePath, root));
                }
                filePatterns.add(filePath.substring(root.length()).replace(File.separatorChar, '/'));
            }

            AddCommand cmd = git.add();
            for (String filePattern : filePatterns)
            {
                cmd.addFilepattern(filePattern);
            }
            cmd.call();
        } catch (IOException e)
        {
            // Canonical path failures surface unchecked, so callers only declare GitAPIException.
            throw new UncheckedIOException(e);
        }

    }

    /**
     * Commits whatever is currently staged in the index.
     */
    public RevCommit commit(String msg) throws GitAPIException
    {
        return git.commit()
                  .setMessage(msg)
                  .call();
    }

    /**
     * Deletes only the local branch, without force, and the remote keeps its branch.
     */
    public void removeBranchLocal(String branchName) throws GitAPIException
    {
        git.branchDelete()
           .setBranchNames(branchName)
           .call();
    }

    public RefSpec removeBranch(String branchName) throws GitAPIException
    {
        removeBranchLocal(branchName);

        // A refspec with no source and the branch as destination deletes that branch on the remote
        // once it is pushed; until then only the local branch is gone.
        return new RefSpec().setSource(null)
                            .setDestination(toBranchRef(branchName));
    }

    /**
     * Goes through the remote-tracking branches and picks each one whose commit differs from base
     * but is reachable from it. For each pick it deletes the local branch and collects a deletion
     * refspec, which the caller must push. For example, refs/remotes/origin/feature-x merged into
     * master yields a refspec deleting refs/heads/feature-x.
     */
    public List<RefSpec> removeBranchesMergedTo(Ref base) throws IOException, GitAPIException
    {
        List<RefSpec> removedBranches = new ArrayList<>();
        Repository repository = git.getRepository();
        try (RevWalk revWalk = new RevWalk(repository))
        {
            // base is resolved again by its name, so a branch ref reflects any commits made after
            // it was obtained, such as a merge.
            RevCommit revBase = revWalk.parseCommit(repository.resolve(base.getName()));
            List<Ref> refs = git.branchList()
                                .setListMode(ListBranchCommand.ListMode.REMOTE)
                                .call();
            for (Ref ref : refs)
            {
                RevCommit otherBranch = revWalk.parseCommit(repository.resolve(ref.getName()));
                // Branches at the same commit as the base are skipped, including the base's own
                // tracking branch.
                String otherBranchCommitId = otherBranch.getName();

                if (otherBranchCommitId.equals(revBase.getName()))
                {
                    continue;
                }

                if (!revWalk.isMergedInto(otherBranch, revBase))
                {
                    continue;
                }

                // Only the origin prefix is rewritten, so the local and remote branch names are
                // assumed equal.
                String branch = ref.getName()
                                   .replace("refs/remotes/origin/", "refs/heads/");
                removedBranches.add(removeBranch(branch));
            }
        }

        return removedBranches;
    }

    /**
     * Applies whichever authentication this client was built with to a transport command. It
     * returns the command as its concrete type through an unchecked cast, so calls can keep
     * chaining.
     */
    private <T extends GitCommand<?>> T prepare(TransportCommand<T, ?> cmd) throws GitAPIException
    {
        if (transportConfigCallback != null)
        {
            cmd.setTransportConfigCallback(transportConfigCallback);
        }

        if (credentialsProvider != null)
        {
            cmd.setCredentialsProvider(credentialsProvider);
        }

        return (T) cmd;
    }

    /**
     * branchList defaults to local branches, so a branch that exists only on origin counts as
     * missing here.
     */
    private boolean branchExists(String name) throws GitAPIException
    {
        String ref = toBranchRef(name);
        return git.branchList()
                  .call()
                  .stream()
                  .map(Ref::getName)
                  .anyMatch(ref::equals);
    }

    private String toTagRef(String tag)
    {
        // Names that already start with refs/ are kept as given, so both "v1" and "refs/tags/v1"
        // work.
        return tag.startsWith("refs/") ? tag : "refs/tags/" + tag;
    }

    private String toBranchRef(String branch)
    {
        return branch.startsWith("refs/") ? branch : "refs/heads/" + branch;
    }

    @Override
    public void close()
    {
        // Closes the JGit handle and the repository it holds.
        git.close();
    }

    /**
     * Returns the URL unchanged when no user is given or the URL already carries that user.
     * Otherwise it writes the given user into the URL, replacing any different user already there.
     */
    private static String addUserToUrl(String url, String user)
    {
        if (user == null || user.isEmpty())
        {
            return url;
        }

        ParsedUrl parsedUrl = ParsedUrl.of(url);
        if (user.equals(parsedUrl.getUser()))
        {
            return url;
        }

        parsedUrl.setUser(user);
        return parsedUrl.toString();
    }

    private static CredentialsProvider getHttpCredentialsProvider(String user, char[] pass)
    {
        // A user without a password gets an empty password. With no user there is no provider at
        // all, so commands run without one.
        if (user != null && pass != null)
        {
            return new UsernamePasswordCredentialsProvider(user, pass);
        } else if (user != null)
        {
            return new UsernamePasswordCredentialsProvider(user, "");
        } else
        {
            return null;
        }

    }

    /**
     * Builds a callback that installs a fresh Jsch session factory on each SSH transport. Each
     * session logs in as the user from the given URL, with the optional password and any keys held
     * by a running SSH agent.
     */
    private static TransportConfigCallback getSshTransportConfigCallback(String url, final char[] pass)
    {
        return new TransportConfigCallback()
        {
            @Override
            public void configure(Transport transport)
            {
                JschConfigSessionFactory sessionFactory = new JschConfigSessionFactory()
                {
                    // The login user is the one in the given URL, which for an opened working copy
                    // may differ from the one in its remote config.
                    @Override
                    public synchronized RemoteSession getSession(URIish uri, CredentialsProvider credentialsProvider, FS fs, int tms) throws TransportException
                    {
                        // The URL is parsed again for each session, and its user replaces whatever
                        // user the transport URI carries.
                        return super.getSession(uri.setUser(ParsedUrl.of(url).getUser()), credentialsProvider, fs, tms);
                    }

                    @Override
                    protected void configure(OpenSshConfig.Host host, Session session)
                    {
                        if (pass != null)
                        {
                            // The password becomes a String only here, when a session is
                            // configured.
                            session.setPassword(new String(pass));
                        }

                        configureSshAgent(session);
                    }

                    private void configureSshAgent(Session session)
                    {
                        try
                        {
                            // The agent is used only when it is running and holds at least one
                            // identity; otherwise Jsch keeps its default identity handling, and
                            // agent errors are ignored.
                            Connector conn = ConnectorFactory.getDefault().createConnector();
                            IdentityRepository repository = new RemoteIdentityRepository(conn);
                            if (repository.getStatus() == IdentityRepository.RUNNING)
                            {
                                Collection<?> identities = repository.getIdentities();
                                if (identities != null && !identities.isEmpty())
                                {
                                    session.setIdentityRepository(repository);
                                }
                            }
                        } catch (AgentProxyException e)
                        {
                            // ignore, proceed
                        }
                    }
                };

                // Each transport receives its own factory instance built from the captured URL and
                // password.
                SshTransport sshTransport = (SshTransport) transport;
                sshTransport.setSshSessionFactory(sessionFactory);
            }
        };
    }
}
