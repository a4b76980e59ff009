package com.facebook.react;

import android.app.Application;

import java.util.ArrayList;
import java.util.Arrays;

/** The library packages of this app, as React Native's autolinking lists them. */
public class PackageList {
  private final Application application;

  public PackageList(Application application) {
    this.application = application;
  }

  public ArrayList<ReactPackage> getPackages() {
    return new ArrayList<>(Arrays.<ReactPackage>asList(
      new com.swmansion.enriched.markdown.EnrichedMarkdownPackage(),
      new com.elteren.heifrn.HeifRnPackage(),
      new com.brirovel.RnUniffiPackage()
    ));
  }
}
