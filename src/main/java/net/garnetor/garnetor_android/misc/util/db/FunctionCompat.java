/*
 * Function type with a single method from an input to an output, used to hand the per-batch query
 * to BatchExecutor.
 */
package net.garnetor.garnetor_android.misc.util.db;

public interface FunctionCompat<Input, Output> {
  public Output apply(Input param);
}
