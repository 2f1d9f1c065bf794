/*
 * Placeholder for the OM SDK's service script: that script is the OM SDK's own file and no registry
 * serves it, so this text stands in for it. The ADN SDK hands it to each OM measurement session; an
 * app built with the OM SDK ships the OM SDK's script here in its place.
 */
