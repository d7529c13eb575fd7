package com.valsaza.webrtc.audio;

import context.ContextElement;
import context.EmptyContext;
import context.ExecutionContext;
import context.Interceptor;
import context.InterceptorKey;
import context.JoinedContext;

import java.util.List;

import lambdas.BinaryFunction;

import kotlin.jvm.internal.Intrinsics;

import coroutines.ThreadStateElement;

import threads.SavedThreadState;

import devices.DeviceEntry;

// Fold step, chosen by {@code which}, applied to an accumulator and the next element.
public final class FoldStep implements BinaryFunction {

    public final int which;

    public FoldStep(int which) {
        this.which = which;
    }

    @Override // lambdas.BinaryFunction
    public final Object apply(Object left, Object right) {
        // Each code assumes its own accumulator and element types.
        switch (this.which) {
            case 0:
                return AudioSwitchManager.addIfNewKind((List) left, (DeviceEntry) right);
            case 1:
                String acc = (String) left;
                ContextElement element = (ContextElement) right;
                Intrinsics.checkNotNullParameter(acc, "acc");
                Intrinsics.checkNotNullParameter(element, "element");
                // Joins elements with ", ". For example, "" then A gives "A", and then B gives "A,
                // B".
                return acc.length() == 0 ? element.toString() : acc + ", " + element;
            case 2:
                ExecutionContext accContext = (ExecutionContext) left;
                ContextElement added = (ContextElement) right;
                Intrinsics.checkNotNullParameter(accContext, "acc");
                Intrinsics.checkNotNullParameter(added, "element");
                // An element already under the same key is dropped, so the added one replaces it.
                ExecutionContext remaining = accContext.withoutKey(added.getKey());
                EmptyContext empty = EmptyContext.INSTANCE;
                if (remaining == empty) {
                    return added;
                }
                InterceptorKey interceptorKey = InterceptorKey.KEY;
                Interceptor interceptor = (Interceptor) remaining.getElement(interceptorKey);
                if (interceptor == null) {
                    return new JoinedContext(remaining, added);
                }
                // The interceptor always ends up last: rest, added, interceptor. If nothing else
                // remains, it is added, interceptor.
                ExecutionContext rest = remaining.withoutKey(interceptorKey);
                return rest == empty ? new JoinedContext(added, interceptor) : new JoinedContext(new JoinedContext(rest, added), interceptor);
            case 3:
                return ((ExecutionContext) left).combine((ContextElement) right);
            case 4:
                return ((ExecutionContext) left).combine((ContextElement) right);
            case 5:
                Boolean bool = (Boolean) left;
                bool.booleanValue();
                ContextElement checkedElement = (ContextElement) right;
                return bool;
            case 6:
                ContextElement countedElement = (ContextElement) right;
                if (!(countedElement instanceof ThreadStateElement)) {
                    return left;
                }
                // Starting from 0, the first ThreadStateElement returns the element itself, the
                // second gives 2 and the third gives 3. Other elements leave the value unchanged.
                Integer num = left instanceof Integer ? (Integer) left : null;
                int count = num != null ? num : 1;
                return count == 0 ? countedElement : Integer.valueOf(count + 1);
            case 7:
                ThreadStateElement found = (ThreadStateElement) left;
                ContextElement candidate = (ContextElement) right;
                // Keeps the first ThreadStateElement seen and ignores later ones.
                return found == null ? candidate instanceof ThreadStateElement ? (ThreadStateElement) candidate : null : found;
            default:
                // Returns the saved state unchanged.
                SavedThreadState state = (SavedThreadState) left;
                ContextElement stateElement = (ContextElement) right;
                return state;
        }
    }
}
