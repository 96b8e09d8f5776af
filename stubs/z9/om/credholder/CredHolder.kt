// Stand-in for the z9 daemon platform (not part of this project): a plain in-memory model.
package z9.om.credholder

enum class CredHolderPhoneType { MOBILE }

enum class CredHolderEmailType { HOME }

class CredHolderPhone(var type: CredHolderPhoneType? = null, var phoneNumber: String? = null)

class CredHolderEmail(var type: CredHolderEmailType? = null, var emailAddress: String? = null)

class CredHolder(
    var name: String? = null,
    val phones: MutableList<CredHolderPhone> = mutableListOf(),
    val emails: MutableList<CredHolderEmail> = mutableListOf(),
)
