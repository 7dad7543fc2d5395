package mp;

/**
 * The activity that a FetchRunnable fetches the service for.
 */
final class ActivityTask {
    /**
     * Set once; a task always refers to the activity it was made with.
     */
    final MpActivity activity;

    ActivityTask(MpActivity activity) {
        this.activity = activity;
    }
}
