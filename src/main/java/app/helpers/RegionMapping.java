/*
 * Fixed table that links two primary region ids to their alternative ids, and each list also holds
 * its own primary. Lookups go from a primary to its alternatives, or back from any listed id to
 * its primary.
 */
package app.helpers;

import android.content.Context;

import com.norvotix.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class RegionMapping {

    private final HashMap<Integer, ArrayList<Integer>> alternatives;

    public RegionMapping() {
        this.alternatives = new HashMap<>();
        alternatives.put(16, new ArrayList<>(Arrays.asList(16, 80)));
        alternatives.put(47, new ArrayList<>(Arrays.asList(47, 65)));
    }

    public ArrayList<Integer> getAlternatives(int regionId) {
        // Returns null for any id that is not a primary, including alternatives such as 80.
        return alternatives.get(regionId);
    }

    public boolean isRegionMapped(Context context) {
        return !isRegionUnmapped(context);
    }

    public boolean isRegionUnmapped(Context context) {
        return !alternatives.containsKey(AppUtils.getRegionId(context));
    }

    /**
     * For 80 the loop finds it in the list under 16 and returns 16. Since each list holds its key,
     * 16 maps to itself, and an unlisted id such as 99 comes back unchanged.
     */
    public int findPrimaryFor(int regionId) {
        for (int primary : alternatives.keySet()) {
            ArrayList<Integer> secondaries = alternatives.get(primary);
            if (secondaries.contains(regionId)) {
                return primary;
            }
        }
        return regionId;
    }

}
