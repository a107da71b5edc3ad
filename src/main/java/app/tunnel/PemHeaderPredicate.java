/*
 * Reports whether a line starts with five dashes, as PEM boundary lines do. A null argument
 * throws.
 */
package app.tunnel;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class PemHeaderPredicate implements Function1<String, Boolean> {

    @Override
    public final Boolean invoke(String it) {
        Intrinsics.checkNotNullParameter(it, "it");
        return Boolean.valueOf(it.startsWith("-----"));
    }
}
