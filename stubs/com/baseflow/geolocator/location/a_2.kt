// Stand-in for a class of the geolocator plug-in, which no registry here serves: the services
// need no effect from i().
package com.baseflow.geolocator.location

object a_2 {
    fun i() {}
}
