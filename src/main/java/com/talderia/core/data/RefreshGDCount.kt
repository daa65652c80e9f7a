/*
 * Holds a type and personType pair, and the no-argument constructor sets both to 0.
 */
package com.talderia.core.data

class RefreshGDCount {
  var type: Int
  var personType: Int

  constructor(type: Int, personType: Int) {
      this.type = type
      this.personType = personType
  }

  constructor() : this(0, 0)
}
