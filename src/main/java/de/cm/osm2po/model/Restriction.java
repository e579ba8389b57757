/*
 * Describes a turn restriction from one way through a via node to another way, with a type bitmask
 * that mixes turn kinds and two resolution flags. getKey packs the from and to refs into one long,
 * which Restrictions uses to merge entries.
 */
package de.cm.osm2po.model;

public class Restriction {

	/**
	 * The turn kinds occupy bits 1..64 and can be combined. The resolved flags sit at 512
	 * and 1024, above every turn bit, so type2String ignores them.
	 */
	public static final int NO_RESTRICTION = 0;
	public static final int NO_LEFT_TURN = 1;
	public static final int NO_RIGHT_TURN = 2;
	public static final int NO_STRAIGHT_ON = 4;
	public static final int ONLY_LEFT_TURN = 8;
	public static final int ONLY_RIGHT_TURN = 16;
	public static final int ONLY_STRAIGHT_ON = 32;
	public static final int NO_U_TURN = 64;

	/**
	 * Set through setResolvedFrom and setResolvedTo, and shown by toString as an ERROR_ prefix
	 * when missing.
	 */
	public static final int RESOLVED_WAY_FROM = 512;
	public static final int RESOLVED_WAY_TO   = 1024;
	public static final int RESOLVED_WAYS     = RESOLVED_WAY_FROM+RESOLVED_WAY_TO;

	/**
	 * NO_TURN is 1|2|4|64 = 71 and ONLY_TURN is 8|16|32 = 56.
	 */
	public static final int NO_TURN = NO_LEFT_TURN|NO_RIGHT_TURN|NO_STRAIGHT_ON|NO_U_TURN;
	public static final int ONLY_TURN = ONLY_LEFT_TURN|ONLY_RIGHT_TURN|ONLY_STRAIGHT_ON;

	private static final long LONG_LOW_INT_MASK = 0xffffffffL;

	protected int fromRef;
	protected long viaRef;
	protected int toRef;
	protected int type;

	public long getViaRef() {
		return viaRef;
	}

	public void setViaRef(long viaRef) {
		this.viaRef = viaRef;
	}

	public int getFromRef() {
		return fromRef;
	}

	public void setFromRef(int fromWayRef) {
		this.fromRef = fromWayRef;
	}

	public int getToRef() {
		return toRef;
	}

	public void setToRef(int toRef) {
		this.toRef = toRef;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getType() {
		return type;
	}

    @Override
    public Restriction clone() {
        Restriction clone = new Restriction();
        clone.fromRef = fromRef;
        clone.toRef = toRef;
        clone.type = type;
		clone.viaRef = viaRef;
        return clone;
    }

	/**
	 * Joins codes with '+' and strips the leading one, so type 3 gives "NLT+NRT" and 0 gives an
	 * empty string.
	 */
	public static String type2String(final int type) {
		String result = "";
		if ((type &Restriction.NO_LEFT_TURN) > 0) result += "+NLT";
		if ((type &Restriction.NO_RIGHT_TURN) > 0) result += "+NRT";
		if ((type &Restriction.NO_STRAIGHT_ON) > 0) result += "+NSO";
		if ((type &Restriction.ONLY_LEFT_TURN) > 0) result += "+OLT";
		if ((type &Restriction.ONLY_RIGHT_TURN) > 0) result += "+ORT";
		if ((type &Restriction.ONLY_STRAIGHT_ON) > 0) result += "+OSO";
		if ((type &Restriction.NO_U_TURN) > 0) result += "+NUT";
		if (result.length() > 0) result = result.substring(1);
		return result;
	}

	public long getKey() {
		// Masking toRef keeps a negative value from filling the high half: fromRef 5 with toRef -1
		// gives 0x00000005FFFFFFFF. viaRef is not part of the key.
		return ((long)fromRef) << 32 | toRef&LONG_LOW_INT_MASK;
	}

	@Override
	public String toString() {
		String fromError = isResolvedFrom() ? "" : "ERROR_";
		String toError = isResolvedTo() ? "" : "ERROR_";
		return fromError + fromRef + "-" + toError + toRef + "=" + type2String(type);
	}

	public void setResolvedFrom() { type |= RESOLVED_WAY_FROM; }

	public boolean isResolvedFrom() { return (type&RESOLVED_WAY_FROM) != 0; }

	public void setResolvedTo() { type |= RESOLVED_WAY_TO; }

	public boolean isResolvedTo() { return (type&RESOLVED_WAY_TO) != 0; }

	/**
	 * True only when both flags are set.
	 */
	public boolean isResolved() { return (type&RESOLVED_WAYS) == RESOLVED_WAYS; }

}
