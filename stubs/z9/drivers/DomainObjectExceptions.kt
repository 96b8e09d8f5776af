// Stand-in for the z9 daemon platform (not part of this project): what a driver's conversions throw.
package z9.drivers

/** The domain object is not for this driver (wrong type, disabled, ...): skip it quietly. */
class SkipDomainObjectException(message: String) : Exception(message)

/** The domain object is for this driver but cannot be converted. */
class UnconvertableDomainObjectException : Exception {
    constructor(message: String) : super(message)
    constructor(cause: Throwable) : super(cause)
}
