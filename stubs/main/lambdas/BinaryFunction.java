// Stand-in for the Kotlin runtime's two-argument function, as a fold step.
package lambdas;

public interface BinaryFunction {
    Object apply(Object left, Object right);
}
