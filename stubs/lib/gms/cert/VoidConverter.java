package gms.cert;

import com.google.android.gms.common.api.Result;

/**
 * Stand-in for Google Play services' converter behind TaskUtils.toVoidTask: only success or
 * failure matters, so every result becomes null.
 */
class VoidConverter<R extends Result> implements TaskUtils.ResultConverter<R, Void> {

    @Override
    public Void convert(R result) {
        return null;
    }
}
