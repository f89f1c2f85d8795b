/*
 * Abstract base that forces every subclass to supply its own toString text.
 */
package net.garnetor.garnetor_android.misc.util.db.constraint;

public abstract class Constraint {

	@Override
	public abstract String toString();
	
}
