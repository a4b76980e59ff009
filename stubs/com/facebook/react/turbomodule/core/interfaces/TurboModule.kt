// Stand-in for React Native's TurboModule interfaces (com.facebook.react.turbomodule.core.interfaces).
package com.facebook.react.turbomodule.core.interfaces

/** Marks a native module that the new architecture loads on first use. */
interface TurboModule

/** Holds the JS call invoker that native code schedules JS work on. */
interface CallInvokerHolder
