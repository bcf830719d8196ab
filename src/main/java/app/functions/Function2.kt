package app.functions

/** A function that takes 2 arguments. */
public interface Function2<in P1, in P2, out R> : kotlin.Function<R> {
    /** Invokes the function with the specified arguments. */
    public fun o(arg1: P1, arg2: P2): R

}
