package brabenia.wherami.common.request;

/**
 * A simple listener to listen request progress.
 */
public interface ProgressListener
{
    /**
     * To react to the changes of the request's progress.
     *
     * @param p The value that represents the progress of the data request.
     */
    void onProgress(float p);

}
