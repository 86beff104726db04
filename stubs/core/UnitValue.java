// Stand-in for kotlin.Unit under the name the Pigeon glue uses (the same object).
package core;

import kotlin.Unit;

public final class UnitValue {

    public static final Unit INSTANCE = Unit.INSTANCE;
}
