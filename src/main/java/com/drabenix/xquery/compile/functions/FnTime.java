/*
 * Implements the fn: numeric rounding functions and the date, time and duration functions,
 * registering each with Library as a body that evaluates its argument expressions at call time.
 * The numeric bodies share one wrapper: it returns the empty sequence for an empty argument, casts
 * untyped input to xs:double and rejects non-numbers. The component extractors share another
 * wrapper: it casts untyped input to the expected type and maps the extractor's Java result to an
 * atomic. The current-time functions read one instant cached in the execution, so every call
 * within one run agrees.
 */
package com.drabenix.xquery.compile.functions;

import com.drabenix.error.TLException;
import com.drabenix.util.xml.DataTypes;
import com.drabenix.xquery.Namespaces;
import com.drabenix.xquery.dynamic.Atomic;
import com.drabenix.xquery.dynamic.Casting;
import com.drabenix.xquery.dynamic.Duration;
import com.drabenix.xquery.dynamic.Env;
import com.drabenix.xquery.dynamic.Iter;
import com.drabenix.xquery.dynamic.Temporal;
import com.drabenix.xquery.error.DynamicException;
import com.drabenix.xquery.error.TypeException;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.time.OffsetDateTime;

/**
 * The fn: functions on numbers (abs, ceiling, floor, round, round-half-to-even) and on dates,
 * times and durations (component extraction, time zone adjustment, the current date and time).
 */
final class FnTime {

	private FnTime() {
	}

	private static void fn(String local, int min, int max, Library.Body body) {
		Library.define(Namespaces.FN_URI, local, min, max, body);
	}

	/** A numeric function of one argument, on the argument's value (untyped taken as double). */
	private interface Numeric {
		Atomic apply(Atomic value) throws TLException;
	}

	private static void numeric(String local, Numeric function) {
		// Exactly one argument; an empty argument yields the empty sequence, so the function never
		// sees null.
		fn(local, 1, 1, (env, a) -> {
			Atomic value = a[0].evaluateAtomic(env);
			if (value == null)
				return Iter.EMPTY;
			// Untyped input becomes xs:double first, so the wrapped function only ever receives
			// numeric atomics.
			if (value.isUntyped())
				value = Casting.cast(value, DataTypes.DOUBLE);
			if (!value.isNumeric())
				throw TypeException.mismatch(value.toString(), "a number for fn:" + local);
			return Iter.of(function.apply(value));
		});
	}

	/** The value rounded by the mode to scale decimal places, keeping the value's type. */
	private static Atomic round(Atomic value, RoundingMode mode, int scale) throws TLException {
		Object v = value.getValue();
		// Integers have nothing to round at zero or more places; a negative scale rounds to tens,
		// hundreds and so on, e.g. 12345 at scale -2 half-to-even gives 1.23E+4 and then the
		// integer 12300.
		if (v instanceof BigInteger)
			return scale >= 0 ? value : Atomic.of(new BigDecimal((BigInteger) v).setScale(scale, mode).toBigInteger());
		if (v instanceof BigDecimal)
			return new Atomic(DataTypes.DECIMAL, ((BigDecimal) v).setScale(scale, mode));
		// Any other value is taken as a Number; a non-numeric value from round-half-to-even fails
		// this cast, which Library.Definition.call turns into XPTY0004.
		double d = ((Number) v).doubleValue();
		// NaN, infinities and zeros pass through unchanged, which also keeps the sign of -0.0.
		if (Double.isNaN(d) || Double.isInfinite(d) || d == 0)
			return value;
		// new BigDecimal(d) takes the exact binary value of the double, so rounding works on that
		// value rather than on its shortest decimal print.
		double r = new BigDecimal(d).setScale(scale, mode).doubleValue();
		// A negative value that rounds to zero keeps a negative zero, e.g. ceiling(-0.5) gives
		// -0.0, not 0.0.
		if (r == 0 && d < 0)
			r = -0.0;
		// Float input gives a float result; every other non-decimal input gives a double.
		return v instanceof Float ? new Atomic(DataTypes.FLOAT, Float.valueOf((float) r)) : Atomic.of(r);
	}

	/** A component function of a date, time or duration. */
	private interface Component {
		Object apply(Object value);
	}

	private static void component(String local, int type, Component function) {
		fn(local, 1, 1, (env, a) -> {
			Atomic value = a[0].evaluateAtomic(env);
			if (value == null)
				return Iter.EMPTY;
			if (value.isUntyped())
				value = Casting.cast(value, type);
			// Besides an exact type match, for DURATION any value whose content is a Duration
			// object also passes.
			if (!value.isType(type) && !(type == DataTypes.DURATION && value.getValue() instanceof Duration))
				throw TypeException.mismatch(value.toString(), "a value of the type of fn:" + local);
			// The extractor's result decides the item: null gives the empty sequence, an Atomic is
			// returned as is, a BigDecimal becomes xs:decimal and any other Number an integer via
			// its long value.
			Object result = function.apply(value.getValue());
			if (result == null)
				return Iter.EMPTY;
			if (result instanceof Atomic)
				return Iter.of((Atomic) result);
			if (result instanceof BigDecimal)
				return Iter.of(new Atomic(DataTypes.DECIMAL, result));
			return Iter.of(Atomic.of(((Number) result).longValue()));
		});
	}

	private static Object timezone(Integer minutes) {
		// Minutes become a dayTimeDuration of seconds, computed in long; e.g. -300 gives -18000
		// seconds, while null (no time zone) gives null, which component maps to the empty
		// sequence.
		return minutes == null ? null
			: new Atomic(DataTypes.DAY_TIME_DURATION, new Duration(DataTypes.DAY_TIME_DURATION, 0, BigDecimal.valueOf(minutes * 60L)));
	}

	static void register() {
		numeric("abs", value -> {
			Object v = value.getValue();
			if (v instanceof BigInteger)
				return Atomic.of(((BigInteger) v).abs());
			if (v instanceof BigDecimal)
				return new Atomic(DataTypes.DECIMAL, ((BigDecimal) v).abs());
			if (v instanceof Float)
				return new Atomic(DataTypes.FLOAT, Float.valueOf(Math.abs((Float) v)));
			return Atomic.of(Math.abs(((Number) v).doubleValue()));
		});
		numeric("ceiling", value -> round(value, RoundingMode.CEILING, 0));
		numeric("floor", value -> round(value, RoundingMode.FLOOR, 0));
		// The first round call only tests whether the value is a decimal; decimals round by adding
		// 0.5 and flooring, so 2.5 gives 3 and -2.5 gives -2, with halves going toward positive
		// infinity; other types go to roundHalfUp.
		numeric("round", value -> round(value, RoundingMode.HALF_UP, 0).getValue() instanceof BigDecimal
			? new Atomic(DataTypes.DECIMAL, Casting.toDecimal((Number) value.getValue()).add(new BigDecimal("0.5"))
				.setScale(0, RoundingMode.FLOOR)) : roundHalfUp(value));
		fn("round-half-to-even", 1, 2, (env, a) -> {
			Atomic value = a[0].evaluateAtomic(env);
			if (value == null)
				return Iter.EMPTY;
			// The optional precision is the second argument's integer narrowed to int; it is zero
			// when absent.
			int precision = a.length > 1 ? (int) FnCore.integer(env, a[1]) : 0;
			return Iter.of(round(value.isUntyped() ? Casting.cast(value, DataTypes.DOUBLE) : value, RoundingMode.HALF_EVEN, precision));
		});

		component("years-from-duration", DataTypes.DURATION, v -> ((Duration) v).getComponent('Y'));
		component("months-from-duration", DataTypes.DURATION, v -> ((Duration) v).getComponent('M'));
		component("days-from-duration", DataTypes.DURATION, v -> ((Duration) v).getComponent('D'));
		component("hours-from-duration", DataTypes.DURATION, v -> ((Duration) v).getComponent('h'));
		component("minutes-from-duration", DataTypes.DURATION, v -> ((Duration) v).getComponent('m'));
		component("seconds-from-duration", DataTypes.DURATION, v -> ((Duration) v).getSecondsPart());
		// Registers the shared component and adjustment functions once per temporal type; each
		// lambda captures that iteration's type.
		for (int type : new int[] { DataTypes.DATE_TIME, DataTypes.DATE, DataTypes.TIME }) {
			String of = type == DataTypes.DATE_TIME ? "dateTime" : type == DataTypes.DATE ? "date" : "time";
			// Only date and dateTime carry year, month and day.
			if (type != DataTypes.TIME) {
				component("year-from-" + of, type, v -> ((Temporal) v).getYear());
				component("month-from-" + of, type, v -> ((Temporal) v).getMonth());
				component("day-from-" + of, type, v -> ((Temporal) v).getDay());
			}
			// Only time and dateTime carry hours, minutes and seconds.
			if (type != DataTypes.DATE) {
				component("hours-from-" + of, type, v -> ((Temporal) v).getHour());
				component("minutes-from-" + of, type, v -> ((Temporal) v).getMinute());
				component("seconds-from-" + of, type, v -> ((Temporal) v).getSecond());
			}
			component("timezone-from-" + of, type, v -> timezone(((Temporal) v).getTimezone()));
			fn("adjust-" + of + "-to-timezone", 1, 2, (env, a) -> {
				Atomic value = a[0].evaluateAtomic(env);
				if (value == null)
					return Iter.EMPTY;
				Temporal t = (Temporal) Casting.cast(value, type).getValue();
				// Without a second argument the target zone is 0 minutes.
				Integer zone = 0;
				if (a.length > 1) {
					Atomic tz = a[1].evaluateAtomic(env);
					// An empty second argument removes the time zone and keeps the local date and
					// time.
					if (tz == null)
						return Iter.of(new Atomic(type, t.withTimezone(null)));
					BigDecimal seconds = ((Duration) tz.getValue()).getSeconds();
					// The zone must lie within 14 hours either way and be a whole number of
					// minutes: -PT5H gives -18000 seconds and zone -300, while PT14H1M fails with
					// FODT0003.
					if (seconds.abs().compareTo(BigDecimal.valueOf(14 * 3600)) > 0 || seconds.remainder(BigDecimal.valueOf(60)).signum() != 0)
						throw new DynamicException(20018, "FODT0003", "invalid time zone " + tz);
					zone = seconds.intValue() / 60;
				}
				// A value with no zone just gets the target zone, with its local fields unchanged.
				if (t.getTimezone() == null)
					return Iter.of(new Atomic(type, t.withTimezone(zone)));
				// A zoned value is first moved by the difference in seconds and then relabeled:
				// from +02:00 (120) to -05:00 (-300), plus adds (-300 - 120) * 60 = -25200
				// seconds, so 10:00+02:00 becomes 03:00-05:00.
				Temporal shifted = t.plus(0, BigDecimal.valueOf((zone - t.getTimezone()) * 60L)).withTimezone(zone);
				// For a time, the shifted value is re-expressed as a time with as(TIME).
				return Iter.of(new Atomic(type, type == DataTypes.TIME ? shifted.as(DataTypes.TIME) : shifted));
			});
		}
		fn("dateTime", 2, 2, (env, a) -> {
			Atomic date = a[0].evaluateAtomic(env), time = a[1].evaluateAtomic(env);
			if (date == null || time == null)
				return Iter.EMPTY;
			Temporal d = (Temporal) Casting.cast(date, DataTypes.DATE).getValue(), t = (Temporal) Casting.cast(time, DataTypes.TIME).getValue();
			// The result takes whichever zone is present, checking the date first; when both are
			// present they must agree, so a +01:00 date with an unzoned time gives a +01:00
			// dateTime.
			Integer zone = d.getTimezone() != null ? d.getTimezone() : t.getTimezone();
			if (d.getTimezone() != null && t.getTimezone() != null && !d.getTimezone().equals(t.getTimezone()))
				throw new DynamicException(20019, "FORG0008", "the date and time have different time zones");
			return Iter.of(new Atomic(DataTypes.DATE_TIME, new Temporal(DataTypes.DATE_TIME, d.getYear(), d.getMonth(), d.getDay(),
				t.getHour(), t.getMinute(), t.getSecond(), zone)));
		});
		fn("current-dateTime", 0, 0, (env, a) -> Iter.of(now(env, DataTypes.DATE_TIME)));
		fn("current-date", 0, 0, (env, a) -> Iter.of(now(env, DataTypes.DATE)));
		fn("current-time", 0, 0, (env, a) -> Iter.of(now(env, DataTypes.TIME)));
		// The implicit zone is timezone(0), a zero dayTimeDuration.
		fn("implicit-timezone", 0, 0, (env, a) -> Iter.of((Atomic) timezone(0)));
	}

	private static Atomic roundHalfUp(Atomic value) {
		Object v = value.getValue();
		// Integers are already whole and return unchanged.
		if (v instanceof BigInteger)
			return value;
		double d = ((Number) v).doubleValue();
		if (Double.isNaN(d) || Double.isInfinite(d))
			return value;
		double r = FnCore.round(d);
		// As in round, a negative value that rounds to zero keeps its negative sign.
		if (r == 0 && d < 0)
			r = -0.0;
		return v instanceof Float ? new Atomic(DataTypes.FLOAT, Float.valueOf((float) r)) : Atomic.of(r);
	}

	/** The current date/time, the same throughout one execution. */
	private static Atomic now(Env env, int type) throws TLException {
		// The class object keys the cached instant in the execution's value store.
		Object key = FnTime.class;
		Temporal now = (Temporal) env.getExecution().getValue(key);
		// The first call in an execution reads the UTC clock and stores the result; later calls
		// reuse it.
		if (now == null) {
			OffsetDateTime t = OffsetDateTime.now(java.time.ZoneOffset.UTC);
			// Seconds carry milliseconds at scale 3, e.g. 7 s and 250000000 ns give 7.250; the
			// zone is 0 minutes.
			now = new Temporal(DataTypes.DATE_TIME, t.getYear(), t.getMonthValue(), t.getDayOfMonth(), t.getHour(), t.getMinute(),
				BigDecimal.valueOf(t.getSecond()).add(BigDecimal.valueOf(t.getNano() / 1000000, 3)), 0);
			env.getExecution().setValue(key, now);
		}
		// The one cached dateTime is converted to the requested type, so current-date and
		// current-time agree with current-dateTime.
		return new Atomic(type, now.as(type));
	}
}
