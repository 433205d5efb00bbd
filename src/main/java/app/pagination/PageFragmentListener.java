/*
 * Two callbacks, each given a page position, for resuming and pausing.
 */
package app.pagination;

public interface PageFragmentListener
{

        void onResumeFragment(int pos);
        void onPauseFragment(int pos);

}
