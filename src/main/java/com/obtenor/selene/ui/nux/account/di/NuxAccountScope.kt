/*
 * Dagger scope annotation applied to NuxAccountComponent.
 */
package com.obtenor.selene.ui.nux.account.di

import javax.inject.Scope

@Scope
@Retention annotation class NuxAccountScope
