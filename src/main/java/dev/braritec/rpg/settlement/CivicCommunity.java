/*
 * Holds a settlement's shared community state as an immutable record with a codec, and every
 * change returns a new instance. begin opens a gathering by spending provisions and stamping its
 * end time and day. meet then records pair bonds and counts the gathering once, on its first
 * meeting. contribute adds provisions and names contributors, and the codec ranges match the caps
 * the methods apply.
 */
package dev.braritec.rpg.settlement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

public record CivicCommunity(int provisions, long until, long lastDay, int gatherings, boolean witnessed,
		List<String> contributors, List<Bond> bonds) {
	/**
	 * One pair of ids in sorted order, with a meeting count from 1 to 3 and the day index of their
	 * latest counted meeting.
	 */
	public record Bond(String first, String second, int meetings, long day) {
		static final Codec<Bond> CODEC = RecordCodecBuilder.create(i -> i.group(
				Codec.STRING.fieldOf("first").forGetter(Bond::first),
				Codec.STRING.fieldOf("second").forGetter(Bond::second),
				Codec.intRange(1, 3).fieldOf("meetings").forGetter(Bond::meetings),
				Codec.LONG.fieldOf("day").forGetter(Bond::day)).apply(i, Bond::new));
		public boolean includes(String id) { return first.equals(id) || second.equals(id); }
		/**
		 * Assumes id belongs to the pair; for any other id it returns first.
		 */
		public String other(String id) { return first.equals(id) ? second : first; }
	}
	public static final Codec<CivicCommunity> CODEC = RecordCodecBuilder.create(i -> i.group(
			Codec.intRange(0, 64).fieldOf("provisions").forGetter(CivicCommunity::provisions),
			Codec.LONG.fieldOf("until").forGetter(CivicCommunity::until),
			Codec.LONG.fieldOf("last_day").forGetter(CivicCommunity::lastDay),
			Codec.intRange(0, 1_000_000).fieldOf("gatherings").forGetter(CivicCommunity::gatherings),
			Codec.BOOL.optionalFieldOf("witnessed", false).forGetter(CivicCommunity::witnessed),
			Codec.STRING.listOf(0, 16).fieldOf("contributors").forGetter(CivicCommunity::contributors),
			Bond.CODEC.listOf(0, 128).fieldOf("bonds").forGetter(CivicCommunity::bonds)).apply(i, CivicCommunity::new));
	/**
	 * Copies both lists so the record stays unmodifiable even when built from the mutable lists
	 * the methods pass in.
	 */
	public CivicCommunity { contributors = List.copyOf(contributors); bonds = List.copyOf(bonds); }
	public static CivicCommunity empty() { return new CivicCommunity(0, 0, -1, 0, false, List.of(), List.of()); }
	public CivicCommunity contribute(final String name, final int n) {
		final ArrayList<String> list = new ArrayList<>(contributors);
		// A repeated name, or a seventeenth name, is skipped, but the provisions are still added
		// and capped at 64.
		if (!list.contains(name) && list.size() < 16) list.add(name);
		return new CivicCommunity(Math.min(64, provisions + n), until, lastDay, gatherings, witnessed, list, bonds);
	}
	public CivicCommunity begin(final long now, final int cost) {
		// until is 1200 ticks past now, and lastDay is the day index at 24000 ticks per day;
		// witnessed is reset so the next meeting counts a gathering.
		return new CivicCommunity(provisions - cost, now + 20L * 60L, Math.floorDiv(now, 24_000L), gatherings, false,
				contributors, bonds);
	}
	public CivicCommunity meet(String a, String b, final long now) {
		if (a.equals(b)) return this;
		// Bonds are stored with the pair in sorted order so each pair has one entry.
		if (a.compareTo(b) > 0) { final String tmp = a; a = b; b = tmp; }
		final long day = Math.floorDiv(now, 24_000L);
		Bond prior = null;
		for (final Bond old : bonds) if (old.first.equals(a) && old.second.equals(b)) prior = old;
		// A pair strengthens at most once per day: at now 50000 (day 2), a bond last counted on
		// day 2 is left as is. A new pair is refused once 128 bonds exist.
		if (prior != null && prior.day >= day || prior == null && bonds.size() >= 128) return this;
		final boolean firstThisGathering = !witnessed;
		final ArrayList<Bond> list = new ArrayList<>(bonds);
		if (prior != null) list.remove(prior);
		list.add(new Bond(a, b, prior == null ? 1 : Math.min(3, prior.meetings + 1), day));
		return new CivicCommunity(provisions, until, lastDay, Math.min(1_000_000, gatherings + (firstThisGathering ? 1 : 0)),
				true, contributors, list);
	}
}
