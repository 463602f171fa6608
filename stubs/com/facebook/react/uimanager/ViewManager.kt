// Stand-in for React Native's ViewManager: the type of a package's view managers (the project's packages have none).
package com.facebook.react.uimanager

abstract class ViewManager<T, C>
