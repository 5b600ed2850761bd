/*
 * Carries out the Git side of a project release and checkout. In a release, the SCM tag names a
 * branch that is checked out, gets its versions finalized and committed, and is deployed. That
 * commit is then merged into master, tagged, and pushed along with deletion of branches already
 * merged into master. Both operations get their repository through cloneOrOpen, and JGit and I/O
 * failures are rethrown as ScmException or ReleaseException.
 */
package net.sf.braranex.maven.scm.git;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.sf.braranex.maven.scm.ParsedUrl;
import net.sf.braranex.maven.scm.Project;
import net.sf.braranex.maven.scm.ReleaseTagMode;
import net.sf.braranex.maven.scm.exception.AlreadyReleasedException;
import net.sf.braranex.maven.scm.exception.ReleaseException;
import net.sf.braranex.maven.scm.exception.ScmException;

import org.apache.maven.model.Scm;
import org.apache.maven.project.MavenProject;
import org.eclipse.jgit.api.errors.GitAPIException;
import org.eclipse.jgit.api.errors.RefNotFoundException;
import org.eclipse.jgit.lib.ObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.transport.RefSpec;

public class GitProject extends Project
{
    private static final String SCM_GIT_PREFIX = "scm:git:";

    public GitProject(MavenProject project, File projectDirectory)
    {
        super(project, projectDirectory);
    }

    public static boolean supports(Scm scm)
    {
        // Only the developer connection is consulted, and its "scm:git:" prefix must match
        // exactly.
        String conn = scm.getDeveloperConnection();
        return conn != null && conn.startsWith(SCM_GIT_PREFIX);
    }

    @Override
    public void release(ReleaseTagMode tagMode, String cmdDeploy) throws ScmException, ReleaseException
    {
        Scm scm = getValidatedScm();
        String releaseTag = scm.getTag();
        if (ReleaseTagMode.VERSION.equals(tagMode))
        {
            // In VERSION mode the tag is "release/" followed by the finalized project version;
            // otherwise the SCM tag serves as both the branch name and the release tag.
            releaseTag = "release/" + finalizeVersion(getMavenProject().getVersion());
        }

        try (GitClient git = cloneOrOpen(scm))
        {
            // checkout release branch
            Ref refBranch;
            ObjectId latestCommitId = null;
            String releaseBranch = scm.getTag();
            try
            {
                refBranch = git.checkoutBranch(releaseBranch);
                latestCommitId = refBranch.getObjectId();
            } catch (RefNotFoundException e)
            {
                // check if tag already exists, if yes, then the project was already successfully deployed
                boolean releaseTagPresent = git.tagExists(releaseTag);
                if (releaseTagPresent)
                {
                    throw new AlreadyReleasedException(scm.getTag());
                } else
                {
                    throw new ScmException(String.format("(%s) Release failed, SCM branch not found: %s", getMavenProject().getId(), releaseBranch), e);
                }
            }

            // update SNAPSHOT to RELEASE
            List<File> changes = new ArrayList<>();
            // Version finalization returns the files it changed, and so does tag rewriting when
            // the release tag differs from the branch name; only those files are staged and
            // committed.
            changes.addAll(finalizeVersions());
            if (!releaseTag.equals(scm.getTag()))
            {
                changes.addAll(finalizeTags(scm, releaseTag));
            }

            if (changes != null && !changes.isEmpty())
            {
                git.add(changes);
                RevCommit release = git.commit(String.format("Releasing %s", releaseBranch));

                // The merge uses this new commit, or the branch head when no file changed.
                latestCommitId = release.getId();
            }

            // run deploy script
            if (!deploy(cmdDeploy))
            {
                // Deploy runs before master is touched or anything is pushed, so a failed deploy
                // leaves master and the remote unchanged.
                throw new ReleaseException(String.format("(%s) Deploy failed", getMavenProject().getId()));
            }

            // checkout master
            Ref refMaster = git.checkout("master");

            // merge release to master
            String mergeMsg = String.format("Merging %s (%s)", releaseBranch, latestCommitId.getName());
            // Returns false when master already contains the commit, and then nothing is pushed,
            // tagged or deleted.
            boolean merged = git.merge(latestCommitId, mergeMsg);

            // push release to remote
            if (merged)
            {
                // Master is pushed first. The local release branch is then deleted and the tag is
                // created on the merged master. Branches merged into master go in the same final
                // push as the tag.
                git.push();
                git.removeBranchLocal(releaseBranch);
                Ref refReleaseTag = git.tag(releaseTag);

                // remove merged branches
                List<RefSpec> refObsoleteBranches = git.removeBranchesMergedTo(refMaster);
                git.push(refObsoleteBranches, refReleaseTag);
            }
        } catch (IOException | InterruptedException e)
        {
            // InterruptedException can come from the deploy step; both it and I/O failures are
            // reported as release failures.
            throw new ReleaseException(e);
        } catch (GitAPIException e)
        {
            throw new ScmException(e);
        }

    }

    @Override
    public void checkout() throws ScmException
    {
        Scm scm = getValidatedScm();
        try (GitClient git = cloneOrOpen(scm))
        {
            String tagOrBranch = scm.getTag();
            // An existing tag is checked out directly, leaving HEAD detached; otherwise the name
            // is treated as a branch and created from origin if it is missing locally.
            if (git.tagExists(tagOrBranch))
            {
                git.checkout(tagOrBranch);
            } else
            {
                git.checkoutBranch(tagOrBranch);
            }

        } catch (GitAPIException e)
        {
            throw new ScmException(String.format("(%s) Checkout failed: %s", getMavenProject().getId(), e.getMessage()), e);
        }
    }

    private GitClient cloneOrOpen(Scm scm) throws ScmException
    {
        String user = getScmUser();
        String developerConn = getScmDeveloperConnection();
        ParsedUrl url = ParsedUrl.of(developerConn);
        String tokenEnvKey = url.getUser();
        // the URL user may name an environment variable holding a token
        if (tokenEnvKey != null)
        {
            String token = System.getenv(tokenEnvKey);
            if (token != null)
            {
                user = token;
                url.setUser(null);
                developerConn = url.toString();
            }
        }

        // clone or open
        File projectDirectory = getProjectDirectory();
        try
        {
            // An existing directory is opened with its own configured origin URL, so the developer
            // connection and the token-stripped URL matter only for a fresh clone, while the user
            // applies in both cases.
            return projectDirectory.exists() ? GitClient.open(projectDirectory, user, getScmPass()) : GitClient.clone(developerConn, projectDirectory, user, getScmPass());
        } catch (IOException | GitAPIException e)
        {
            throw new ScmException(e);
        }
    }

}
