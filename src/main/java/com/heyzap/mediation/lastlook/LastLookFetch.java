/*
 * Tracks one fetch against a waterfall: it records when the fetch started, when its auction
 * closes, which networks came back unfilled and which agent does the work. The waterfall must be
 * set before getEnabledWaterfall is called, and disableUnfilledNetworks makes that call drop every
 * network marked unfilled.
 */
package com.heyzap.mediation.lastlook;

import com.heyzap.common.lifecycle.DisplayOptions;
import com.heyzap.internal.Logger;
import com.heyzap.mediation.display.DisplayConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class LastLookFetch {

  final DisplayOptions displayOptions;
  final FetchLoadOptions fetchLoadOptions;
  private final long startedAt;
  DisplayConfig waterfall;
  private final List<DisplayConfig.Network> disabledEntries = new ArrayList<>();
  private LastLookFetchAgent agent;
  private boolean disableUnfilledNetworks;

  LastLookFetch(DisplayOptions displayOptions, FetchLoadOptions fetchLoadOptions, long startedAt) {
    this.displayOptions = displayOptions;
    this.fetchLoadOptions = fetchLoadOptions;
    this.startedAt = startedAt;
  }

  private long getAuctionCloseTime(){
    // The close time is the start plus the TTA, so a start at 10000 ms with ttaSeconds 5 closes at
    // 15000 ms.
    return startedAt + TimeUnit.SECONDS.toMillis(fetchLoadOptions.ttaSeconds);
  }

  void disableUnfilledNetworks(){
    disableUnfilledNetworks = true;
  }


  long getAuctionCloseIntervalSeconds() {
    // Gives the remaining time in whole seconds, truncated toward zero, and turns negative once
    // more than a second has passed since closing.
    return TimeUnit.MILLISECONDS.toSeconds(getAuctionCloseTime() - System.currentTimeMillis());
  }


  public DisplayConfig getEnabledWaterfall() {
    if (disableUnfilledNetworks){
      // Works on a copy so the stored waterfall keeps every network, and removeAll drops each
      // entry equal to a disabled one.
      List<DisplayConfig.Network> enabledNetworks = new ArrayList<>();
      enabledNetworks.addAll(waterfall.networks);
      enabledNetworks.removeAll(disabledEntries);
      return new DisplayConfig(waterfall.id, waterfall.interstitialVideoEnabled, waterfall.interstitialVideoInterval, waterfall.displayTtl, waterfall.sortNetworksOnScore, enabledNetworks);
    }else{
      return waterfall;
    }
  }

  void markNetworkUnfilled(DisplayConfig.Network network) {
    disabledEntries.add(network);
  }

  public void retireAgent() {
    Logger.debug("LastLookFetch - retireAgent");
    if (agent != null){
      agent.retire();
    }
  }

  void setAgent(LastLookFetchAgent agent) {
    this.agent = agent;
  }

  void setWaterfall(DisplayConfig waterfall) {
    this.waterfall = waterfall;
  }
}
