// Stand-in for the speech SDK's recognition-server client factory (absent from the tree). The
// recognition server is not rebuilt: the stand-in recogniser (speech.JsonFieldReader) calls no server.
package voicerecog

import device.BuildTypeProvider

class SpeechClientFactory(val userDevice: BuildTypeProvider)
