package gms.cert;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for Google Play services' status listener behind TaskUtils.toTask: when the pending
 * result completes, a success sets the task to the converted result, and a failure fails it with
 * the scheduler's exception for the status.
 */
class ResultCallback<R extends Result, T> implements PendingResult.StatusListener {
    private final PendingResult<R> pendingResult;
    private final TaskCompletionSource<T> taskCompletionSource;
    private final TaskUtils.ResultConverter<R, T> resultConverter;
    private final Scheduler scheduler;

    ResultCallback(PendingResult<R> pendingResult, TaskCompletionSource<T> taskCompletionSource,
                   TaskUtils.ResultConverter<R, T> resultConverter, Scheduler scheduler) {
        this.pendingResult = pendingResult;
        this.taskCompletionSource = taskCompletionSource;
        this.resultConverter = resultConverter;
        this.scheduler = scheduler;
    }

    @Override
    public void onComplete(Status status) {
        if (status.isSuccess()) {
            // The result is ready once the listener runs, so the wait returns at once.
            R result = pendingResult.await(0, TimeUnit.MILLISECONDS);
            taskCompletionSource.setResult(resultConverter.convert(result));
        } else {
            taskCompletionSource.setException(scheduler.convert(status));
        }
    }
}
