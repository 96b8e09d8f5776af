// Stand-in for the z9 daemon platform (not part of this project): a plain in-memory model.
package z9.om

class Account(
    var unid: Int? = null,
    var name: String? = null,
)

class StreetAddr(
    var country: String? = null,
    var stateProvince: String? = null,
    var postalCode: String? = null,
)

class Site(
    var unid: Int? = null,
    var name: String? = null,
    var externalId: String? = null,
    var streetAddr: StreetAddr? = null,
)
