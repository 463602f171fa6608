package expo.modules.mpv

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * The Expo module "ExpoMpv": its view ExpoMpvView with the view's props and functions. Each function is declared
 * by its argument types (the view first), its plain body and, for those that have one, its promise body.
 */
class ExpoMpvModule : Module() {
    override fun definition() = ModuleDefinition {
        Name("ExpoMpv")

        View(ExpoMpvModuleDefinitionViewClass()) {
            Prop("source", ExpoMpvModuleDefinitionLoadFile)
            Prop("hwdec", ExpoMpvModuleDefinitionSetHwdec)
            Prop("loop", ExpoMpvModuleDefinitionSetLooping)
            Prop("muted", ExpoMpvModuleDefinitionSetMuted)
            Prop("paused", ExpoMpvModuleDefinitionSetPaused)
            Prop("speed", ExpoMpvModuleDefinitionSetSpeed)
            Prop("volume", ExpoMpvModuleDefinitionSetVolume)

            AsyncFunction("play", listOf(ExpoMpvModuleAsync2ViewClass), ExpoMpvModuleAsync3Action(), ExpoMpvModuleAsync1PromiseAction())
            AsyncFunction("pause", listOf(ExpoMpvModuleAsyncFunction5), ExpoMpvModuleAsyncFunction6(), ExpoMpvModuleAsyncFunction4())
            AsyncFunction("togglePlay", listOf(ExpoMpvModuleAsyncFunction8), ExpoMpvModuleAsyncFunction9(), ExpoMpvModuleAsyncFunction7())
            AsyncFunction("stop", listOf(ExpoMpvModuleAsync11ViewClass), ExpoMpvModuleAsync12Action(), ExpoMpvModuleAsync10PromiseAction())
            AsyncFunction("seekTo", listOf(ExpoMpvModuleAsync13ViewClass, ExpoMpvModuleAsync14DoubleClass), ExpoMpvModuleAsync15Action())
            AsyncFunction("seekBy", listOf(ExpoMpvModuleAsync16ViewClass, ExpoMpvModuleAsync17DoubleClass), ExpoMpvModuleAsync18Action())
            AsyncFunction("setSpeed", listOf(ExpoMpvModuleAsync19ViewClass, ExpoMpvModuleAsync20DoubleClass), ExpoMpvModuleAsync21Action())
            AsyncFunction("setVolume", listOf(ExpoMpvModuleAsync22ViewClass, ExpoMpvModuleAsync23DoubleClass), ExpoMpvModuleAsync24Action())
            AsyncFunction("setMuted", listOf(ExpoMpvModuleAsync25ViewClass, ExpoMpvModuleAsync26BooleanClass), ExpoMpvModuleAsync27Action())
            AsyncFunction("setSubtitleTrack", listOf(ExpoMpvModuleAsync28ViewClass, ExpoMpvModuleAsync29IntClass), ExpoMpvModuleAsync30Action())
            AsyncFunction("setAudioTrack", listOf(ExpoMpvModuleAsync31ViewClass, ExpoMpvModuleAsync32IntClass), ExpoMpvModuleAsync33Action())
            AsyncFunction(
                "addSubtitle",
                listOf(ExpoMpvModuleAsyncFunction34, ExpoMpvModuleAsyncFunction35, ExpoMpvModuleAsyncFunction36, ExpoMpvModuleAsyncFunction37, ExpoMpvModuleAsyncFunction38),
                ExpoMpvModuleAsyncFunction39(),
            )
            AsyncFunction("removeSubtitle", listOf(ExpoMpvModuleAsyncFunction40, ExpoMpvModuleAsyncFunction41), ExpoMpvModuleAsyncFunction42())
            AsyncFunction("reloadSubtitles", listOf(ExpoMpvModuleAsyncFunction44), ExpoMpvModuleAsyncFunction45(), ExpoMpvModuleAsyncFunction43())
            AsyncFunction("setSubtitleDelay", listOf(ExpoMpvModuleAsyncFunction46, ExpoMpvModuleAsyncFunction47), ExpoMpvModuleAsyncFunction48())
            AsyncFunction(
                "setPropertyString",
                listOf(ExpoMpvModuleAsyncFunction49, ExpoMpvModuleAsyncFunction50, ExpoMpvModuleAsyncFunction51),
                ExpoMpvModuleAsyncFunction52(),
            )
            AsyncFunction("getPlaybackInfo", listOf(ExpoMpvModuleAsyncFunction54), ExpoMpvModuleAsyncFunction55(), ExpoMpvModuleAsyncFunction53())
            AsyncFunction("getTrackList", listOf(ExpoMpvModuleAsyncFunction57), ExpoMpvModuleAsyncFunction58(), ExpoMpvModuleAsyncFunction56())
            AsyncFunction("getCurrentTrackIds", listOf(ExpoMpvModuleAsyncFunction60), ExpoMpvModuleAsyncFunction61(), ExpoMpvModuleAsyncFunction59())
            AsyncFunction("getMediaInfo", listOf(ExpoMpvModuleAsyncFunction63), ExpoMpvModuleAsyncFunction64(), ExpoMpvModuleAsyncFunction62())
        }
    }
}
