// Stand-in for the speech SDK's feedback API caller type (absent from the tree).
package speechapi

import app.qualanex.QualaNexParams

interface ApiCaller {
    fun send(params: QualaNexParams)
}
