package gms.cert;

import androidx.annotation.RecentlyNonNull;
import androidx.annotation.RecentlyNullable;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

/**
 * Converts pending results into {@link Task} instances.
 */
public class TaskUtils {
    /**
     * One shared scheduler is used for every conversion.
     */
    private static final Scheduler defaultScheduler = new ImmediateScheduler();

    /**
     * Converts a pending result into a task, using a custom result converter and the
     * default scheduler.
     *
     * @param client The pending result to convert.
     * @param resultConverter Callback used to convert the result to the task's value.
     * @param <R> The result type of the pending result.
     * @param <T> The result type of the task.
     * @return A new task completed from the outcome of the pending result.
     */
    @RecentlyNonNull
    public static <R extends Result, T> Task<T> toTask(
            @RecentlyNonNull final PendingResult<R> client,
            @RecentlyNonNull final ResultConverter<R, T> resultConverter) {
        // No overload takes another scheduler, so every task uses the default one.
        final TaskCompletionSource<T> taskCompletionSource = new TaskCompletionSource<>();
        // The returned task belongs to the completion source handed to ResultCallback. Nothing
        // else here completes it.
        client.addStatusListener(new ResultCallback<>(
                client, taskCompletionSource, resultConverter, defaultScheduler));
        return taskCompletionSource.getTask();
    }

    /**
     * Converts a pending result into a Void task, where just the success/failure is required.
     *
     * @param client The pending result to convert.
     * @param <R> The result type of the pending result.
     * @return A new task completed from the outcome of the pending result.
     */
    @RecentlyNonNull
    public static <R extends Result> Task<Void> toVoidTask(@RecentlyNonNull final PendingResult<R> client) {
        // VoidConverter is used because only success or failure is needed.
        return toTask(client, new VoidConverter());
    }

    /**
     * Callback interface for converting a result to a task value.
     *
     * @param <R> The (non-null) type of the input result.
     * @param <T> The type of the task's value.
     */
    public interface ResultConverter<R extends Result, T> {

        /**
         * Receives a non-null result and may return null, which becomes the task's value.
         */
        @RecentlyNullable
        T convert(@RecentlyNonNull R result);
    }
}
