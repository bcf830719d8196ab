package app.functions

/** A function that takes 2 arguments. */
public interface Function2<in P1, in P2, out R> : kotlin.Function<R> {
    /** Invokes the function with the specified arguments. */
    public operator fun invoke(arg1: P1, arg2: P2): R

}
