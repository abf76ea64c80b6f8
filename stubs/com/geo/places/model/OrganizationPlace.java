// Stand-in for the vendor's proximity SDK part OrganizationPlace: a place of the app's organization.
package com.geo.places.model;

public class OrganizationPlace {
}
