/*
 * Declares a trait with no members, so mixing it in adds no methods, fields or state.
 */
package ai.digital.deploy.task.serdes.kryo

trait TaskerSerializableKryo
