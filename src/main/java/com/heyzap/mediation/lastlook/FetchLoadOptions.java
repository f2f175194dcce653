/*
 * Holds fetch settings, a time limit in seconds and two counts, plus an optional rule that decides
 * which displays they apply to by ad unit, tag and display ordinal.
 */
package com.heyzap.mediation.lastlook;

import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.internal.Constants;

import java.util.List;

class FetchLoadOptions {

  final int ttaSeconds;
  final int fetchCount;
  final int showableCount;
  private final Matcher matcher;

  FetchLoadOptions(int ttaSeconds, int fetchCount, int showableCount, Matcher matcher){
    this.ttaSeconds =ttaSeconds;
    this.fetchCount = fetchCount;
    this.showableCount = showableCount;
    this.matcher = matcher;
  }

  /**
   * A null matcher makes these options apply to every display.
   */
  public  boolean match(DisplayOptions displayOptions, int ordinal) {
    return  matcher==null || matcher.matches(displayOptions, ordinal);
  }

  static  class Matcher {
    private final List<String> tags;
    private final List<Constants.AdUnit> adUnits;
    private final List<Integer> ordinals;

    Matcher(List<String> tags, List<Constants.AdUnit> adUnits, List<Integer> ordinals){
      this.tags = tags;
      this.adUnits = adUnits;
      this.ordinals = ordinals;
    }

    /**
     * Each list filters only when non-null, and every given list must contain the value, so
     * adUnits [X] with ordinals [0, 1] matches unit X at ordinal 1 but not at ordinal 2.
     */
    boolean matches(DisplayOptions displayOptions, int ordinal){
      boolean matches = true;
      if (adUnits!=null){
        matches = matches && adUnits.contains(displayOptions.getAdUnit());
      }
      if (tags!=null){
        matches = matches && tags.contains(displayOptions.getTag());
      }
      if (ordinals!=null){
        matches = matches && ordinals.contains(ordinal);
      }
      return matches;
    }
  }

}
