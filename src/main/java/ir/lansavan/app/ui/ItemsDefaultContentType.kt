package ir.lansavan.app.ui
