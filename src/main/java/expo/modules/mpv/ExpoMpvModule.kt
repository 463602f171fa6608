/*
 * Declares what JavaScript can reach of the player: one module named ExpoMpv with one view, seven
 * props and twenty async functions. A call by name runs the matching body object, which casts
 * args[0] to ExpoMpvView and calls one view method; the getters hand back the view's map or list.
 * Among all the descriptors, only addSubtitle's flag, title and lang are marked nullable.
 */
package expo.modules.mpv

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The Expo module "ExpoMpv": its view ExpoMpvView with the view's props and functions. Each function is declared
 * by its argument types (the view first), its plain body and, for those that have one, its promise body.
 * Their classes take the function's name: ...Class or ...Type supplies an argument's KClass or KType (named by its
 * type, or by the argument where a function takes several), ...Action is the plain body, ...PromiseAction the promise body.
 */
class ExpoMpvModule : Module() {
    override fun definition() = ModuleDefinition {
        // JavaScript requires the module by this exact string.
        Name("ExpoMpv")

        View(ExpoMpvModuleDefinitionViewClass()) {
            // Prop names are the keys JavaScript sets on the view, and each is bound to its own
            // setter object.
            Prop("source", ExpoMpvModuleDefinitionLoadFile)
            Prop("hwdec", ExpoMpvModuleDefinitionSetHwdec)
            Prop("loop", ExpoMpvModuleDefinitionSetLooping)
            Prop("muted", ExpoMpvModuleDefinitionSetMuted)
            Prop("paused", ExpoMpvModuleDefinitionSetPaused)
            Prop("speed", ExpoMpvModuleDefinitionSetSpeed)
            Prop("volume", ExpoMpvModuleDefinitionSetVolume)

            // play, pause, togglePlay and stop each register a promise body as well; it makes the
            // same view call as the plain body and then resolves with null.
            AsyncFunction("play", listOf(ExpoMpvModulePlayViewClass), ExpoMpvModulePlayAction(), ExpoMpvModulePlayPromiseAction())
            AsyncFunction("pause", listOf(ExpoMpvModulePauseViewType), ExpoMpvModulePauseAction(), ExpoMpvModulePausePromiseAction())
            AsyncFunction("togglePlay", listOf(ExpoMpvModuleTogglePlayViewType), ExpoMpvModuleTogglePlayAction(), ExpoMpvModuleTogglePlayPromiseAction())
            AsyncFunction("stop", listOf(ExpoMpvModuleStopViewClass), ExpoMpvModuleStopAction(), ExpoMpvModuleStopPromiseAction())
            // From here to setPropertyString, every function but reloadSubtitles registers only a
            // plain body; the Double descriptors of seekTo, seekBy, setSpeed and setVolume meet
            // bodies that accept any Number.
            AsyncFunction("seekTo", listOf(ExpoMpvModuleSeekToViewClass, ExpoMpvModuleSeekToDoubleClass), ExpoMpvModuleSeekToAction())
            AsyncFunction("seekBy", listOf(ExpoMpvModuleSeekByViewClass, ExpoMpvModuleSeekByDoubleClass), ExpoMpvModuleSeekByAction())
            AsyncFunction("setSpeed", listOf(ExpoMpvModuleSetSpeedViewClass, ExpoMpvModuleSetSpeedDoubleClass), ExpoMpvModuleSetSpeedAction())
            AsyncFunction("setVolume", listOf(ExpoMpvModuleSetVolumeViewClass, ExpoMpvModuleSetVolumeDoubleClass), ExpoMpvModuleSetVolumeAction())
            AsyncFunction("setMuted", listOf(ExpoMpvModuleSetMutedViewClass, ExpoMpvModuleSetMutedBooleanClass), ExpoMpvModuleSetMutedAction())
            // In the view an id of 0 or below writes "no", so passing 0 switches the track off
            // rather than selecting one.
            AsyncFunction("setSubtitleTrack", listOf(ExpoMpvModuleSetSubtitleTrackViewClass, ExpoMpvModuleSetSubtitleTrackIntClass), ExpoMpvModuleSetSubtitleTrackAction())
            AsyncFunction("setAudioTrack", listOf(ExpoMpvModuleSetAudioTrackViewClass, ExpoMpvModuleSetAudioTrackIntClass), ExpoMpvModuleSetAudioTrackAction())
            // The descriptor order must match the indices the body reads; moving one shifts every
            // later argument into the wrong cast.
            AsyncFunction(
                "addSubtitle",
                listOf(ExpoMpvModuleAddSubtitleViewType, ExpoMpvModuleAddSubtitleUrlType, ExpoMpvModuleAddSubtitleFlagType, ExpoMpvModuleAddSubtitleTitleType, ExpoMpvModuleAddSubtitleLangType),
                ExpoMpvModuleAddSubtitleAction(),
            )
            AsyncFunction("removeSubtitle", listOf(ExpoMpvModuleRemoveSubtitleViewType, ExpoMpvModuleRemoveSubtitleIntType), ExpoMpvModuleRemoveSubtitleAction())
            AsyncFunction("reloadSubtitles", listOf(ExpoMpvModuleReloadSubtitlesViewType), ExpoMpvModuleReloadSubtitlesAction(), ExpoMpvModuleReloadSubtitlesPromiseAction())
            AsyncFunction("setSubtitleDelay", listOf(ExpoMpvModuleSetSubtitleDelayViewType, ExpoMpvModuleSetSubtitleDelayDoubleType), ExpoMpvModuleSetSubtitleDelayAction())
            // Writes any mpv property by name and string value, reaching settings that none of the
            // other props or functions cover.
            AsyncFunction(
                "setPropertyString",
                listOf(ExpoMpvModuleSetPropertyStringViewType, ExpoMpvModuleSetPropertyStringNameType, ExpoMpvModuleSetPropertyStringValueType),
                ExpoMpvModuleSetPropertyStringAction(),
            )
            // Each getter has both bodies, which return or resolve with the same view value, and
            // the view builds that value anew on every call.
            AsyncFunction("getPlaybackInfo", listOf(ExpoMpvModuleGetPlaybackInfoViewType), ExpoMpvModuleGetPlaybackInfoAction(), ExpoMpvModuleGetPlaybackInfoPromiseAction())
            AsyncFunction("getTrackList", listOf(ExpoMpvModuleGetTrackListViewType), ExpoMpvModuleGetTrackListAction(), ExpoMpvModuleGetTrackListPromiseAction())
            AsyncFunction("getCurrentTrackIds", listOf(ExpoMpvModuleGetCurrentTrackIdsViewType), ExpoMpvModuleGetCurrentTrackIdsAction(), ExpoMpvModuleGetCurrentTrackIdsPromiseAction())
            AsyncFunction("getMediaInfo", listOf(ExpoMpvModuleGetMediaInfoViewType), ExpoMpvModuleGetMediaInfoAction(), ExpoMpvModuleGetMediaInfoPromiseAction())
        }
    }
}
