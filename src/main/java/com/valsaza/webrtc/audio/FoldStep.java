/*
 * A two-argument function whose `which` selects a fold step: left is the accumulator, right is the
 * next element. The steps build device lists and fold Kotlin coroutine contexts. They join element
 * names, merge a context so the interceptor stays outermost, and count or find
 * ThreadContextElements. Each case casts its inputs and returns a different type, so the caller
 * must pass an accumulator that matches the code.
 */
package com.valsaza.webrtc.audio;

import java.util.List;

import kotlin.coroutines.CombinedContext;
import kotlin.coroutines.ContinuationInterceptor;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import kotlinx.coroutines.ThreadContextElement;

import devices.DeviceEntry;

// Fold step, chosen by {@code which}, applied to an accumulator and the next element.
public final class FoldStep implements Function2 {

    /**
     * Codes 0 to 7 have cases; any other value returns the accumulator unchanged.
     */
    public final int which;

    public FoldStep(int which) {
        this.which = which;
    }

    @Override // kotlin.jvm.functions.Function2
    public final Object invoke(Object left, Object right) {
        switch (this.which) {
            case 0:
                return AudioSwitchManager.addIfNewKind((List) left, (DeviceEntry) right);
            case 1:
                String acc = (String) left;
                CoroutineContext.Element element = (CoroutineContext.Element) right;
                Intrinsics.checkNotNullParameter(acc, "acc");
                Intrinsics.checkNotNullParameter(element, "element");
                // For example, folding A then B from "" gives "A", then "A, B".
                return acc.length() == 0 ? element.toString() : acc + ", " + element;
            case 2:
                CoroutineContext accContext = (CoroutineContext) left;
                CoroutineContext.Element added = (CoroutineContext.Element) right;
                Intrinsics.checkNotNullParameter(accContext, "acc");
                Intrinsics.checkNotNullParameter(added, "element");
                // Removing the added element's key first means the new element replaces an
                // existing one of the same kind.
                CoroutineContext remaining = accContext.minusKey(added.getKey());
                EmptyCoroutineContext empty = EmptyCoroutineContext.INSTANCE;
                // If the accumulator held only that key, the result is just the added element.
                if (remaining == empty) {
                    return added;
                }
                ContinuationInterceptor.Key interceptorKey = ContinuationInterceptor.Key;
                ContinuationInterceptor interceptor = (ContinuationInterceptor) remaining.get(interceptorKey);
                if (interceptor == null) {
                    return new CombinedContext(remaining, added);
                }
                // The interceptor is kept in the outermost, right-hand position, where
                // CombinedContext lookups check first. For example, [Job, Dispatcher] plus Name
                // gives CombinedContext(CombinedContext(Job, Name), Dispatcher).
                CoroutineContext rest = remaining.minusKey(interceptorKey);
                return rest == empty ? new CombinedContext(added, interceptor) : new CombinedContext(new CombinedContext(rest, added), interceptor);
            case 3:
                return ((CoroutineContext) left).plus((CoroutineContext.Element) right);
            case 4:
                return ((CoroutineContext) left).plus((CoroutineContext.Element) right);
            case 5:
                // Returns the accumulator unchanged; booleanValue throws if it is null.
                Boolean bool = (Boolean) left;
                bool.booleanValue();
                return bool;
            case 6:
                CoroutineContext.Element countedElement = (CoroutineContext.Element) right;
                if (!(countedElement instanceof ThreadContextElement)) {
                    return left;
                }
                // Starting from 0, the first ThreadContextElement returns the element itself, the
                // second gives 2 and the third gives 3. Other elements leave the value unchanged.
                Integer num = left instanceof Integer ? (Integer) left : null;
                int count = num != null ? num : 1;
                return count == 0 ? countedElement : Integer.valueOf(count + 1);
            case 7:
                ThreadContextElement found = (ThreadContextElement) left;
                CoroutineContext.Element candidate = (CoroutineContext.Element) right;
                // Keeps the first ThreadContextElement seen and ignores later ones.
                return found == null ? candidate instanceof ThreadContextElement ? (ThreadContextElement) candidate : null : found;
            default:
                return left;
        }
    }
}
