/*
 * Ten list section kinds: common, notice, five search sections and three menu-container sections.
 */
package net.quanebex.lnwmobile.ozframework.constant;

public enum OZFListSectionType {
    Common,
    Notice,
    SearchAllTravelInfo,
    SearchCampCompass,
    SearchSiteQnA,
    SearchFAQ,
    SearchReport,
    MenuContainerTop,
    MenuContainerMiddle,
    MenuContainerMenu
}
