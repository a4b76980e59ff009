package expo.modules;

import java.util.Arrays;
import java.util.List;

import expo.modules.kotlin.modules.Module;

/** The Expo modules of this app, as Expo's autolinking lists them. */
public class ExpoModulesPackageList {
  public static List<Class<? extends Module>> getModulesList() {
    return Arrays.<Class<? extends Module>>asList(
      ai.lanvera.audioroute.AudioRouteModule.class,
      ai.lanvera.oaid.OaidModule.class,
      ai.lanvera.ongoingcall.OngoingCallModule.class
    );
  }
}
