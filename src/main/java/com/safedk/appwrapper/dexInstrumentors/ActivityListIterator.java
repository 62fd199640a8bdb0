/*
 * Wraps the iterator over the instrumented class's g() and hands back its entries unchanged,
 * except those whose a() is "INTERSTITIAL_ACTIVITIES" or "INTERNAL_BROWSER_ACTIVITIES". For such
 * an entry, it decodes the value, keeps only activity names the manifest registers, and stores
 * both the original and the re-encoded filtered list on the owner's instrumentor. remove is not
 * supported.
 */
package com.safedk.appwrapper.dexInstrumentors;

import java.util.Iterator;
import java.util.Set;

import belnodor.encoding.StringCodec;
import belnodor.manifest.ManifestInfo;

final class ActivityListIterator implements Iterator {
    private AnnotationIterable owner;
    private Iterator entries;

    /* package */ ActivityListIterator(AnnotationIterable owner) {
        this.owner = owner;
        entries = this.owner.instrumentor.classDef.g().iterator();
    }

    @Override
    public final boolean hasNext() {
        return entries.hasNext();
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Object next() {
        belnodor.o.f entry = (belnodor.o.f) entries.next();

        if (entry.a().equals("INTERSTITIAL_ACTIVITIES") || entry.a().equals("INTERNAL_BROWSER_ACTIVITIES") ) {
            owner.instrumentor.originalActivities = ((belnodor.t.r) entry.e()).b();
            String encodedActivities = owner.instrumentor.originalActivities;
            // Example: a decoded "A|B|C" where only A and C are registered activities becomes
            // "A|C" before re-encoding.
            String[] activityNames = new String(StringCodec.decode(encodedActivities)).split("\\|");
            Set registeredActivities = ManifestInfo.getInstance().getActivities();
            String validActivities = "";

            // keep only the activities that are registered
            for (String activityName : activityNames) {
                if (registeredActivities.contains(activityName)) {

                    // The separator goes only between names, so an empty result stays "" and there
                    // is never a leading "|".
                    if (validActivities.length() > 0) {
                        validActivities += "|";
                    }
                    validActivities += activityName;
                }

            }

            // If several entries match, each one overwrites originalActivities and
            // filteredActivities, so the last match wins.
            owner.instrumentor.filteredActivities = StringCodec.encode(validActivities.getBytes());
            // the field itself is skipped and the next one goes through the same check; only when
            // it is the last one a replacement is returned
            if (entries.hasNext()) {
                // Recursion: each run of matching entries adds one stack frame per match.
                return next();
            }
            // The rebuilt entry keeps the original's other parts, but a value built from a fixed
            // string takes the place of e().
            return new belnodor.u.j(entry.m_(), entry.a(), entry.b(), entry.d(),
                    new belnodor.z.t("I7JUup1alyc4DiAZpNENEcgLiNs5Rui4cFX8rBzjNL71nDriFpxKotOzfrBbTqXkSgayEWingsGOT1ayKM9nUy2Pg3UTHpkMJ1Os"),
                    entry.f(), entry.g());
        }

        return entry;
    }
}
