/*
 * Makes native ad workers a subtype of AdNetworkWorker without adding members.
 */
package jp.tjkapp.adfurikunsdk.moviereward

abstract class NativeAdWorker : AdNetworkWorker()
